package fr.m2m.hal.platform;

/**
 * User interface services a host may hand to the platform builder.
 */
public interface IPlatformUiHelper {
}
