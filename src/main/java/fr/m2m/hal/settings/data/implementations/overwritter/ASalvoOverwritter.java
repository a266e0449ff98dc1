/*
 * Base for decorators of a standard salvo: each ISalvo member forwards to the wrapped salvo at
 * each call, so a subclass overrides only what it changes, as SalvoAgregator does for PRF,
 * transducers and gains. Timeslots, FIR, gates, signal type, filter flags and sampling window pass
 * through unchanged unless overridden.
 */
package fr.m2m.hal.settings.data.implementations.overwritter;

import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.List;

/**
 * A salvo that forwards every member to the wrapped salvo; a subclass overrides what it changes.
 */
public abstract class ASalvoOverwritter implements ISalvo {

	/**
	 * Protected so overriding methods can return the wrapped value when they have nothing to
	 * replace.
	 */
	protected final ISalvo salvo;

	protected ASalvoOverwritter(final ISalvo salvo) {
		this.salvo = salvo;
	}

	/**
	 * getTimeslot, getTimeslots and getTimeslotCount each forward on their own, so overriding one
	 * leaves the others reading the wrapped salvo.
	 */
	@Override
	public ITimeslot getTimeslot(final int index) {
		return this.salvo.getTimeslot(index);
	}

	@Override
	public IFIR getFIR() {
		return this.salvo.getFIR();
	}

	@Override
	public List<IGate> getGates() {
		return this.salvo.getGates();
	}

	@Override
	public ESignalType getSignalType() {
		return this.salvo.getSignalType();
	}

	@Override
	public boolean isIirFilterEnabled() {
		return this.salvo.isIirFilterEnabled();
	}

	@Override
	public List<Double> getBeamBalancingGains() {
		return this.salvo.getBeamBalancingGains();
	}

	/**
	 * These three gain getters are the ones SalvoAgregator replaces when a gain partial is set.
	 */
	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return this.salvo.getAnalogicGainOnElementaryChannel();
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return this.salvo.getFirstNumericGainOnSum();
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return this.salvo.getSecondNumericGainOnSum();
	}

	@Override
	public int getTimeslotCount() {
		return this.salvo.getTimeslotCount();
	}

	@Override
	public List<ITimeslotBase> getTimeslots() {
		return this.salvo.getTimeslots();
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		return this.salvo.getTransducerEmission();
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return this.salvo.getTransducerReception();
	}

	@Override
	public double getPRF() {
		return this.salvo.getPRF();
	}

	@Override
	public double getSamplingDelay() {
		return this.salvo.getSamplingDelay();
	}

	@Override
	public double getSamplingDelayOffset() {
		return this.salvo.getSamplingDelayOffset();
	}

	@Override
	public double getSamplingDepth() {
		return this.salvo.getSamplingDepth();
	}
}
