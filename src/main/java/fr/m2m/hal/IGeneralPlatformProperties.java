package fr.m2m.hal;

/**
 * Properties common to every platform, handed to the frame services and the acquisition engine.
 */
public interface IGeneralPlatformProperties {
}
