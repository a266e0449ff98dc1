package fr.m2m.hal.settings.data.interfaces;

/**
 * A point of a TCG curve: time in µs, gain in dB.
 */
public interface ITCGPoint {

	double getTime();
	double getGain();
}
