package fr.m2m.hal.settings.data.interfaces;

/**
 * Column filter of a TFM image (sent to the processing library by ordinal).
 */
public enum EFilterMode {
	OFF, HIGH_PASS
}
