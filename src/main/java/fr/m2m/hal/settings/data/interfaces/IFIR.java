package fr.m2m.hal.settings.data.interfaces;

/**
 * The FIR filter of a salvo, band in MHz.
 */
public interface IFIR {

	EFIRMode getFIRMode();
	double getMinFrequency();
	double getMaxFrequency();
}
