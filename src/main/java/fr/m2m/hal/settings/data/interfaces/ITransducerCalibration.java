package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * Balancing gains (dB) of a transducer's channels.
 */
public interface ITransducerCalibration {

	boolean isPhasedArray();
	Set<Integer> getActiveChannels();
	int getChannelMapping(int channel);
	double getBalancingGain(int channel);
}
