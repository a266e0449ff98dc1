/*
 * Gives a view of ATFM full settings in which the latest partial settings of each kind replace the
 * matching values of the wrapped data. setPartialSettings sorts each partial by type into a field;
 * each getter then returns the partial's value when that field is set and otherwise forwards to
 * data. Calibration, coder simulation, sampling window and the profile gain always come from data.
 * Nothing is copied, so values are read from the partial or data at each call.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.agregator.IFullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

/**
 * ATFM full settings whose parts the partial settings given to setPartialSettings replace; the last
 * one given wins. The data stream (FMC) is not part of ATFM settings, so it changes nothing.
 */
public class FullSettingsDataATFMAgregator implements IFullSettingsDataATFMAgregator {

	private final IFullSettingsDataATFM data;
	/**
	 * Boxed so null can mean no PRF was given; getPRF then falls back to data.
	 */
	private Double prf;
	private IPartialSettingsUT ut;
	private IPartialSettingsGain gain;
	private IPartialSettingsAcquisitionTrigger trigger;

	public FullSettingsDataATFMAgregator(final IFullSettingsDataATFM data) {
		this.data = data;
	}

	@Override
	public void setPartialSettings(final IPartialSettingsGeneratorData partial) {
		// The checks run in this order, so a partial implementing several interfaces is taken as
		// the first that matches; PRF and UT partials both write prf, so whichever came last wins,
		// e.g. UT with PRF 5 then PRF 8 gives 8, the reverse order gives 5.
		if (partial instanceof IPartialSettingsPRF) {
			this.prf = ((IPartialSettingsPRF) partial).getPRF();
		} else if (partial instanceof IPartialSettingsUT) {
			this.ut = (IPartialSettingsUT) partial;
			this.prf = this.ut.getPRF();
		} else if (partial instanceof IPartialSettingsAcquisitionTrigger) {
			this.trigger = (IPartialSettingsAcquisitionTrigger) partial;
		} else if (partial instanceof IPartialSettingsGain) {
			this.gain = (IPartialSettingsGain) partial;
		} else if (!(partial instanceof IPartialSettingsDataStreamEnabled)) {
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		return this.ut != null ? this.ut.getTransducerEmission() : this.data.getTransducerEmission();
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return this.ut != null ? this.ut.getTransducerReception() : this.data.getTransducerReception();
	}

	@Override
	public ITransducerCalibration getTransducerCalibration() {
		return this.data.getTransducerCalibration();
	}

	@Override
	public ITrigger getTrigger() {
		return this.trigger != null ? this.trigger.getTrigger() : this.data.getTrigger();
	}

	/**
	 * The coder follows the trigger partial too, so setting a trigger replaces trigger and coder
	 * together.
	 */
	@Override
	public ICoder getCoder() {
		return this.trigger != null ? this.trigger.getCoder() : this.data.getCoder();
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return this.data.getCoderSimu();
	}

	@Override
	public double getPRF() {
		return this.prf != null ? this.prf : this.data.getPRF();
	}

	@Override
	public double getSamplingDelay() {
		return this.data.getSamplingDelay();
	}

	@Override
	public double getSamplingDepth() {
		return this.data.getSamplingDepth();
	}

	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return this.gain != null ? this.gain.getAnalogicGainOnElementaryChannel() : this.data.getAnalogicGainOnElementaryChannel();
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return this.gain != null ? this.gain.getFirstNumericGainOnSum() : this.data.getFirstNumericGainOnSum();
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return this.gain != null ? this.gain.getSecondNumericGainOnSum() : this.data.getSecondNumericGainOnSum();
	}

	@Override
	public double getNumericGainOnSumOfProfil() {
		return this.data.getNumericGainOnSumOfProfil();
	}
}
