/*
 * Holds the settings of one standard firmware salvo in public fields set by the caller and exposes
 * them through ISalvo; only the beam balancing gains are private, behind a setter. Timeslots and
 * gates start as empty lists, so counts start at zero. getTimeslots hands out a read-only view
 * typed as the base timeslot interface, while getGates returns the list itself.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A salvo of the standard firmware. PRF in MHz, times in µs, gains in dB.
 */
public class Salvo implements ISalvo {

	public IFIR fir;
	public double prf;
	public double samplingDelay;
	public double samplingDelayOffset;
	public double samplingDepth;
	public ITransducerEmission transducerEmission;
	public ITransducerReception transducerReception;
	/**
	 * List order gives the index used by getTimeslot; an index outside 0 to size minus one throws
	 * IndexOutOfBoundsException.
	 */
	public List<ITimeslot> timeslots = new ArrayList<>();
	public List<IGate> gates = new ArrayList<>();
	public ESignalType signalType;
	public boolean iirFilterEnabled;
	public double analogicGainOnElementaryChannel;
	public double firstNumericGainOnSum;
	public double secondNumericGainOnSum;
	/**
	 * The setter stores the caller's list itself, so later changes the caller makes to that list
	 * show through the getter.
	 */
	private List<Double> beamBalancingGains = new ArrayList<>();

	public void setBeamBalancingGains(final List<Double> beamBalancingGains) {
		this.beamBalancingGains = beamBalancingGains;
	}

	@Override
	public List<Double> getBeamBalancingGains() {
		return this.beamBalancingGains;
	}

	@Override
	public int getTimeslotCount() {
		return this.timeslots.size();
	}

	@Override
	public ITimeslot getTimeslot(final int index) {
		return this.timeslots.get(index);
	}

	@Override
	public List<ITimeslotBase> getTimeslots() {
		// The unmodifiable view still follows later additions to timeslots; the explicit type
		// argument lets the List of ITimeslot be returned as a List of ITimeslotBase.
		return Collections.<ITimeslotBase>unmodifiableList(this.timeslots);
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		return this.transducerEmission;
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return this.transducerReception;
	}

	@Override
	public double getPRF() {
		return this.prf;
	}

	@Override
	public double getSamplingDelay() {
		return this.samplingDelay;
	}

	@Override
	public double getSamplingDelayOffset() {
		return this.samplingDelayOffset;
	}

	@Override
	public double getSamplingDepth() {
		return this.samplingDepth;
	}

	@Override
	public IFIR getFIR() {
		return this.fir;
	}

	@Override
	public List<IGate> getGates() {
		// The live list: unlike timeslots, callers can add or remove gates through it.
		return this.gates;
	}

	@Override
	public ESignalType getSignalType() {
		return this.signalType;
	}

	@Override
	public boolean isIirFilterEnabled() {
		return this.iirFilterEnabled;
	}

	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return this.analogicGainOnElementaryChannel;
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return this.firstNumericGainOnSum;
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return this.secondNumericGainOnSum;
	}
}
