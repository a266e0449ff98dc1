/*
 * Holds the fixed figures of one salvo: shot count, current and maximum PRF, durations, sampling
 * frequency, gates, average intensities with their ranges, pulse width and the phased-array flag.
 * Every value is set once in the constructor and returned by a getter. The only lookup is getGate,
 * which searches the stored gates by id.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.IGate;

import java.util.Arrays;

public class SalvoAcquisitionInformation implements ISalvoAcquisitionInformation{
	
	private final int shotCount;
	private final double currentPrfShot;
	private final double prfShotMax;
	private final double durationAtMaxFreq;
	private final double currentDuration;
	private final double samplingFrequency;
	/**
	 * Stored as the array passed in, not a copy, so later changes the caller makes to that array
	 * show up in getGate.
	 */
	private final IGate [] gates;
	private final double currentAverageIntensity;
	private final double averageIntensityAtMaxFreq;
	/**
	 * These four range fields have package access rather than private, so other classes in
	 * fr.m2m.hal can read them directly as well as through the getters.
	 */
	final double currentAverageIntensityMin;
	final double currentAverageIntensityMax;
	final double averageIntensityAtMaxFreqMin;
	final double averageIntensityAtMaxFreqMax;
	private final double pulseWidthNs;
	private final boolean phasedArray;
	
	public SalvoAcquisitionInformation(
			final int shotCount, final double currentPrfShot, final double prfShotMax, 
			final double durationAtMaxFreq, final double currentDuration, final double samplingFrequency,
			final IGate [] gates, 
			final double currentAverageIntensity, 
			final double averageIntensityAtMaxFreq,
			final double currentAverageIntensityMin,
			final double currentAverageIntensityMax,
			final double averageIntensityAtMaxFreqMin,
			final double averageIntensityAtMaxFreqMax,
			final double pulseWidthNs,
			final boolean phasedArray) {
		this.shotCount = shotCount;
		this.currentPrfShot = currentPrfShot;
		this.prfShotMax = prfShotMax;
		this.durationAtMaxFreq = durationAtMaxFreq;
		this.currentDuration = currentDuration;
		this.samplingFrequency = samplingFrequency;
		this.gates = gates;
		
		this.currentAverageIntensity = currentAverageIntensity;
		this.averageIntensityAtMaxFreq = averageIntensityAtMaxFreq;
		this.pulseWidthNs =pulseWidthNs;
		
		this.currentAverageIntensityMin =currentAverageIntensityMin;
		this.currentAverageIntensityMax =currentAverageIntensityMax;
		this.averageIntensityAtMaxFreqMin =averageIntensityAtMaxFreqMin;
		this.averageIntensityAtMaxFreqMax =averageIntensityAtMaxFreqMax;
		this.phasedArray = phasedArray;
	}

	@Override
	public boolean isPhasedArray() {
		return phasedArray;
	}
	
	@Override
	public int getShotCount() {
		return shotCount;
	}

	@Override
	public double getCurrentPRFShot() {
		return currentPrfShot;
	}

	@Override
	public double getPRFShotMax() {
		return prfShotMax;
	}

	@Override
	public double getDurationAtMaxFreq() {
		return durationAtMaxFreq;
	}

	@Override
	public double getCurrentDuration() {
		return currentDuration;
	}

	@Override
	public double getSamplingFrequency() {
		return samplingFrequency;
	}

	@Override
	public IGate getGate(final int gateId) {
		// Scans the gates in a linear pass for one whose id equals gateId and returns null when
		// none matches. With duplicate ids, findAny may return any one of them. A null gates
		// array, or a null element reached during the scan, throws NullPointerException.
		return Arrays.stream(gates).filter(gate -> gate.getId() == gateId).findAny().orElse(null);
	}


	@Override
	public double getCurrentAverageIntensity() {
		return currentAverageIntensity;
	}

	@Override
	public double getAverageIntensityAtMaxFreq() {
		return averageIntensityAtMaxFreq;
	}
	
	/**
	 * Returns pulseWidthNs exactly as given; no unit conversion is applied.
	 */
	@Override
	public double getPulseWidth() {
		return pulseWidthNs;
	}

	@Override
	public double getCurrentAverageIntensityMin() {
		return currentAverageIntensityMin;
	}

	@Override
	public double getCurrentAverageIntensityMax() {
		return currentAverageIntensityMax;
	}

	@Override
	public double getAverageIntensityAtMaxFreqMin() {
		return averageIntensityAtMaxFreqMin;
	}

	@Override
	public double getAverageIntensityAtMaxFreqMax() {
		return averageIntensityAtMaxFreqMax;
	}
}
