/*
 * Holds the settings of one TFM salvo as public fields that a builder fills directly, and serves
 * them through the ISalvoTFM getters with no checks or conversion. Timeslots, transducers,
 * sampling window, TOF and pixel grid sizes, stream flags, gains, filter coefficients, TCG curves
 * and the times-of-flight buffer are stored as given. Getters hand out the stored objects
 * themselves, so a field changed after construction is seen by every later call, including calls
 * made through ASalvoTFMOverwritter wrappers.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A TFM salvo. PRF in MHz, times in µs, gains in dB.
 */
public class SalvoTFM implements ISalvoTFM {

	/**
	 * Order matters: getTimeslot(i) returns the element at position i, so index 0 is the first
	 * timeslot added.
	 */
	public List<ITimeslotTFM> timeslots = new ArrayList<>();
	public ITransducerEmission transducerEmission;
	public ITransducerReception transducerReception;
	public double prf;
	public double samplingDelay;
	public double samplingDelayOffset;
	public double samplingDepth;
	public int tofXCount;
	public int tofYCount;
	public int pixelXCount;
	public int pixelYCount;
	public boolean doubleBankModeEnabled;
	public boolean tofERIdentical;
	public boolean enabled;
	public boolean fmcEnabled;
	public boolean pixelDataEnabled;
	public boolean echoDynXEnabled;
	public boolean echoDynZEnabled;
	public boolean pciEnabled;
	public boolean boostEnabled;
	public double analogicGainOnElementaryChannel;
	public double firstNumericGainOnSum;
	public double secondNumericGainOnSum;
	public ETfmEnvelopeMode envelopeMode;
	public List<Double> envelopeFilterCoef = new ArrayList<>();
	public EFilterMode filterMode;
	public List<Double> columnHighPassFilterCoeff = new ArrayList<>();
	public int tcgFirstColumn;
	public List<ITCGCurve> tcgCurves = new ArrayList<>();
	public double dt;
	public ByteBuffer timesOfFlight;

	@Override
	public int getTimeslotCount() {
		return this.timeslots.size();
	}

	/**
	 * An index outside 0 to getTimeslotCount()-1 makes List.get throw IndexOutOfBoundsException.
	 */
	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		return this.timeslots.get(index);
	}

	/**
	 * The explicit type argument lets a List<ITimeslotTFM> be returned as List<ITimeslotBase>,
	 * since unmodifiableList accepts a list of any subtype; the result is a read-only view, so
	 * timeslots added to the field later still show through it while callers cannot add to it.
	 */
	@Override
	public List<ITimeslotBase> getTimeslots() {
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
	public int getTofXCount() {
		return this.tofXCount;
	}

	@Override
	public int getTofYCount() {
		return this.tofYCount;
	}

	@Override
	public int getPixelXCount() {
		return this.pixelXCount;
	}

	@Override
	public int getPixelYCount() {
		return this.pixelYCount;
	}

	@Override
	public boolean isDoubleBankModeEnabled() {
		return this.doubleBankModeEnabled;
	}

	@Override
	public boolean isTofERIdentical() {
		return this.tofERIdentical;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public boolean isFMCEnabled() {
		return this.fmcEnabled;
	}

	@Override
	public boolean isPixelDataEnabled() {
		return this.pixelDataEnabled;
	}

	@Override
	public boolean isEchoDynXEnabled() {
		return this.echoDynXEnabled;
	}

	@Override
	public boolean isEchoDynZEnabled() {
		return this.echoDynZEnabled;
	}

	@Override
	public boolean isPCIEnabled() {
		return this.pciEnabled;
	}

	@Override
	public boolean isBoostEnabled() {
		return this.boostEnabled;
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

	@Override
	public ETfmEnvelopeMode getEnvelopeMode() {
		return this.envelopeMode;
	}

	/**
	 * Unlike getTimeslots, this and the other list getters below return the live field, so a
	 * caller that edits the list changes this salvo.
	 */
	@Override
	public List<Double> getEnvelopeFilterCoef() {
		return this.envelopeFilterCoef;
	}

	@Override
	public EFilterMode getFilterMode() {
		return this.filterMode;
	}

	@Override
	public List<Double> getColummHighPassFilterCoeff() {
		return this.columnHighPassFilterCoeff;
	}

	@Override
	public int getTCGFirstColumn() {
		return this.tcgFirstColumn;
	}

	@Override
	public List<ITCGCurve> getTCGCurves() {
		return this.tcgCurves;
	}

	@Override
	public double getDt() {
		return this.dt;
	}

	/**
	 * The same ByteBuffer is returned on each call, so its position and limit are shared by every
	 * reader, and a reader that advances it changes what the next one sees.
	 */
	@Override
	public ByteBuffer getTimesOfFlight() {
		return this.timesOfFlight;
	}
}
