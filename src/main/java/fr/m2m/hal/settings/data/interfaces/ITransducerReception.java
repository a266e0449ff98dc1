package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * The receiving transducer: logical channels mapped to real ones, sampling frequency in MHz.
 */
public interface ITransducerReception {

	Set<Integer> getActiveChannels();
	int getChannelMapping(int channel);
	double getSamplingFrequency();
	boolean isPhasedArray();
	boolean isTofd();
	EAverageMode getAverageMode();
	boolean isConvAttenuatorEnabled();
}
