package fr.m2m.hal.settings.data.interfaces;

/**
 * A salvo the firmware skips.
 */
public interface ISalvoInvalid extends ISalvoBase {
}
