/*
 * Receiving transducer settings held in public fields: channel map, sampling frequency, averaging
 * mode and mode flags, each returned as stored; ATransducerReceptionOverwritter wraps this
 * interface to change single values.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The receiving transducer; its active channels are the keys of channelsMapping (logical to real).
 */
public class TransducerReception implements ITransducerReception {

	public EAverageMode averageMode;
	public Map<Integer, Integer> channelsMapping = new TreeMap<>();
	public boolean isPhasedArray;
	public double samplingFrequency;
	public boolean tofd;
	public boolean convAttenuatorEnabled;

	@Override
	public Set<Integer> getActiveChannels() {
		// Live ascending view of channelsMapping's keys, so the active channels follow any later
		// change to the map.
		return this.channelsMapping.keySet();
	}

	@Override
	public int getChannelMapping(final int channel) {
		// A channel not in the map yields null from get, and unboxing it to int throws
		// NullPointerException.
		return this.channelsMapping.get(channel);
	}

	@Override
	public double getSamplingFrequency() {
		return this.samplingFrequency;
	}

	@Override
	public boolean isPhasedArray() {
		return this.isPhasedArray;
	}

	@Override
	public boolean isTofd() {
		return this.tofd;
	}

	@Override
	public EAverageMode getAverageMode() {
		return this.averageMode;
	}

	@Override
	public boolean isConvAttenuatorEnabled() {
		return this.convAttenuatorEnabled;
	}
}
