package fr.m2m.hal.settings.data.interfaces;

/**
 * Peak detection of a gate.
 */
public enum EGatePeakDetectionMode {
	MAXIMUM, FIRST_CROSSING
}
