/*
 * Base for decorators of a reception transducer: each ITransducerReception member forwards to the
 * wrapped transducer at each call, so a subclass overrides only what it changes and inherits the
 * channel map, sampling frequency and flags.
 */
package fr.m2m.hal.settings.data.implementations.overwritter;

import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.Set;

/**
 * A reception transducer that forwards every member to the wrapped one; a subclass overrides what it changes.
 */
public abstract class ATransducerReceptionOverwritter implements ITransducerReception {

	/**
	 * Protected so overrides can read the wrapped transducer's value.
	 */
	protected final ITransducerReception transducerReception;

	protected ATransducerReceptionOverwritter(final ITransducerReception transducerReception) {
		this.transducerReception = transducerReception;
	}

	@Override
	public Set<Integer> getActiveChannels() {
		return this.transducerReception.getActiveChannels();
	}

	/**
	 * For a wrapped TransducerReception an unmapped channel throws NullPointerException here as
	 * well.
	 */
	@Override
	public int getChannelMapping(final int channel) {
		return this.transducerReception.getChannelMapping(channel);
	}

	@Override
	public double getSamplingFrequency() {
		return this.transducerReception.getSamplingFrequency();
	}

	@Override
	public boolean isPhasedArray() {
		return this.transducerReception.isPhasedArray();
	}

	@Override
	public boolean isTofd() {
		return this.transducerReception.isTofd();
	}

	@Override
	public EAverageMode getAverageMode() {
		return this.transducerReception.getAverageMode();
	}

	@Override
	public boolean isConvAttenuatorEnabled() {
		return this.transducerReception.isConvAttenuatorEnabled();
	}
}
