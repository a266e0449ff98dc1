package fr.m2m.hal.settings.data.interfaces;

/**
 * How a coder input counts its tops.
 */
public enum ECoderTopDetectionMode {
	QUADRATURE, CLOCK_AND_DIRECTION
}
