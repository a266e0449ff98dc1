/*
 * Plain holder for the full settings of the standard and TFM firmwares: salvo list, trigger,
 * coder, coder simulation, transducer calibrations and two flags, all in public fields returned as
 * stored. The copy constructor takes every shared value from another settings object but leaves
 * salvoes empty for the caller to fill.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

/**
 * Full settings of the standard and TFM firmwares.
 */
public class FullSettingsDataGeneric implements IFullSettingsDataGeneric {

	public List<ISalvoBase> salvoes = new ArrayList<>();
	public ITrigger trigger;
	public ICoder coder;
	public ICoderSimu coderSimu;
	public List<ITransducerCalibration> transducerCalibrations;
	public boolean alwaysRxModeEnabled;
	public boolean saturationDetectionEnabled;

	public FullSettingsDataGeneric() {
	}

	/**
	 * Copies what the salvoes of data share; the salvo list starts empty.
	 */
	public FullSettingsDataGeneric(final IFullSettingsDataGeneric data) {
		// Each value is stored as data's getter returns it; this constructor makes no copy of its
		// own, so lists and objects stay shared with data.
		this.trigger = data.getTrigger();
		this.coder = data.getCoder();
		this.coderSimu = data.getCoderSimu();
		this.transducerCalibrations = data.getTransducerCalibrations();
		this.alwaysRxModeEnabled = data.isAlwaysRxModeEnabled();
		this.saturationDetectionEnabled = data.isSaturationDetectionEnabled();
	}

	/**
	 * Returns the live list, so salvoes added through it become part of these settings.
	 */
	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.salvoes;
	}

	@Override
	public ITrigger getTrigger() {
		return this.trigger;
	}

	@Override
	public ICoder getCoder() {
		return this.coder;
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return this.coderSimu;
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return this.transducerCalibrations;
	}

	@Override
	public boolean isAlwaysRxModeEnabled() {
		return this.alwaysRxModeEnabled;
	}

	@Override
	public boolean isSaturationDetectionEnabled() {
		return this.saturationDetectionEnabled;
	}
}
