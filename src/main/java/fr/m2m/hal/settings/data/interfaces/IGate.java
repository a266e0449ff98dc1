package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * A measurement gate; its signal output is enabled for a set of decimation factors.
 */
public interface IGate {

	int getId();
	Set<Integer> getSignalEnabled();
	double getLength(int timeslotIdx);
	boolean isPeakEnabled();
	/**
	 * @return the start of the gate (µs, on the time base of the salvo's sampling delay)
	 */
	double getDelay(int timeslotIdx);
	boolean isSynchronized();
	int getSynchroId();
	/**
	 * @return the peak detection threshold, in % of the reference amplitude
	 */
	double getThreshold();
	EGateThresholdType getThresholdType();
	EGatePeakDetectionMode getPeakDetectionMode();
}
