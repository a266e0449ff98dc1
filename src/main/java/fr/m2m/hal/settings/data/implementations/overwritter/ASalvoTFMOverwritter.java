/*
 * Base for decorators of a TFM salvo: each ISalvoTFM member forwards to the wrapped salvo at each
 * call, so a subclass overrides only the values it changes. SalvoTFMAgregator uses it to replace
 * PRF, transducers, gains and the FMC flag, while TOF and pixel grids, stream flags, filters, TCG
 * curves, dt and the times-of-flight buffer pass through. Nothing is copied or cached, so changes
 * in the wrapped salvo show at once.
 */
package fr.m2m.hal.settings.data.implementations.overwritter;

import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A TFM salvo that forwards every member to the wrapped salvo; a subclass overrides what it changes.
 */
public abstract class ASalvoTFMOverwritter implements ISalvoTFM {

	/**
	 * Protected so overrides can fall back to the wrapped value.
	 */
	protected final ISalvoTFM salvo;

	protected ASalvoTFMOverwritter(final ISalvoTFM salvo) {
		this.salvo = salvo;
	}

	/**
	 * getTimeslot, getTimeslots and getTimeslotCount forward independently, so overriding one
	 * leaves the others reading the wrapped salvo.
	 */
	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		return this.salvo.getTimeslot(index);
	}

	@Override
	public int getTofXCount() {
		return this.salvo.getTofXCount();
	}

	@Override
	public int getTofYCount() {
		return this.salvo.getTofYCount();
	}

	@Override
	public int getPixelXCount() {
		return this.salvo.getPixelXCount();
	}

	@Override
	public int getPixelYCount() {
		return this.salvo.getPixelYCount();
	}

	@Override
	public boolean isDoubleBankModeEnabled() {
		return this.salvo.isDoubleBankModeEnabled();
	}

	@Override
	public boolean isTofERIdentical() {
		return this.salvo.isTofERIdentical();
	}

	@Override
	public boolean isEnabled() {
		return this.salvo.isEnabled();
	}

	/**
	 * SalvoTFMAgregator overrides this to take the flag from a data-stream partial when one is
	 * set.
	 */
	@Override
	public boolean isFMCEnabled() {
		return this.salvo.isFMCEnabled();
	}

	@Override
	public boolean isPixelDataEnabled() {
		return this.salvo.isPixelDataEnabled();
	}

	@Override
	public boolean isEchoDynXEnabled() {
		return this.salvo.isEchoDynXEnabled();
	}

	@Override
	public boolean isEchoDynZEnabled() {
		return this.salvo.isEchoDynZEnabled();
	}

	@Override
	public boolean isPCIEnabled() {
		return this.salvo.isPCIEnabled();
	}

	@Override
	public boolean isBoostEnabled() {
		return this.salvo.isBoostEnabled();
	}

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
	public ETfmEnvelopeMode getEnvelopeMode() {
		return this.salvo.getEnvelopeMode();
	}

	/**
	 * List getters return whatever the wrapped salvo returns; for a SalvoTFM that is its live
	 * list, so edits through this wrapper reach the wrapped salvo.
	 */
	@Override
	public List<Double> getEnvelopeFilterCoef() {
		return this.salvo.getEnvelopeFilterCoef();
	}

	@Override
	public EFilterMode getFilterMode() {
		return this.salvo.getFilterMode();
	}

	@Override
	public List<Double> getColummHighPassFilterCoeff() {
		return this.salvo.getColummHighPassFilterCoeff();
	}

	@Override
	public int getTCGFirstColumn() {
		return this.salvo.getTCGFirstColumn();
	}

	@Override
	public List<ITCGCurve> getTCGCurves() {
		return this.salvo.getTCGCurves();
	}

	@Override
	public double getDt() {
		return this.salvo.getDt();
	}

	/**
	 * For a wrapped SalvoTFM this is the same buffer object, so position changes made through it
	 * are shared.
	 */
	@Override
	public ByteBuffer getTimesOfFlight() {
		return this.salvo.getTimesOfFlight();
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

	/**
	 * SalvoTFMAgregator replaces this with the per-salvo or UT PRF when one was given.
	 */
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
