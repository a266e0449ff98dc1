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
}
