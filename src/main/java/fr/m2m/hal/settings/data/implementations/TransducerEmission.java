/*
 * Emitting transducer settings held in public fields; the logical-to-real channel map also serves
 * as the set of active channels, and pulse values are returned as stored.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The emitting transducer; its active channels are the keys of channelsMapping (logical to real).
 */
public class TransducerEmission implements ITransducerEmission {

	public Map<Integer, Integer> channelsMapping = new TreeMap<>();
	public boolean isPhasedArray;
	public double pulseTension;
	public double pulseWidth;
	public double centralFrequency;

	@Override
	public Set<Integer> getActiveChannels() {
		// keySet is a live view of the TreeMap, iterated in ascending channel order; adding or
		// removing a mapping changes it.
		return this.channelsMapping.keySet();
	}

	@Override
	public int getChannelMapping(final int channel) {
		// A channel not in the map yields null from get, and unboxing it to int throws
		// NullPointerException.
		return this.channelsMapping.get(channel);
	}

	@Override
	public double getPulseTension() {
		return this.pulseTension;
	}

	@Override
	public double getPulseWidth() {
		return this.pulseWidth;
	}

	@Override
	public boolean isPhasedArray() {
		return this.isPhasedArray;
	}
}
