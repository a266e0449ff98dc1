package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * The emitting transducer: logical channels mapped to real ones, tension in V, pulse width in ns.
 */
public interface ITransducerEmission {

	Set<Integer> getActiveChannels();
	int getChannelMapping(int channel);
	double getPulseTension();
	double getPulseWidth();
	boolean isPhasedArray();
}
