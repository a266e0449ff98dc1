package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.IGate;

/**
 * Per-salvo acquisition figures: durations in µs, PRF in Hz, intensities in mA, pulse width in ns.
 */
public interface ISalvoAcquisitionInformation {

	boolean isPhasedArray();
	int getShotCount();
	double getCurrentPRFShot();
	double getPRFShotMax();
	double getDurationAtMaxFreq();
	double getCurrentDuration();
	double getSamplingFrequency();
	IGate getGate(int gateId);
	double getCurrentAverageIntensity();
	double getAverageIntensityAtMaxFreq();
	double getPulseWidth();
	double getCurrentAverageIntensityMin();
	double getCurrentAverageIntensityMax();
	double getAverageIntensityAtMaxFreqMin();
	double getAverageIntensityAtMaxFreqMax();
}
