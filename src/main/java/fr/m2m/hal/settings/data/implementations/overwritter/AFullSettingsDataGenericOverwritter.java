/*
 * Base for decorators of generic full settings: each getter forwards to the wrapped data, so a
 * subclass such as FullSettingsDataGenericAgregator overrides only the members it changes and
 * inherits the rest. Results are read from data at each call, never cached.
 */
package fr.m2m.hal.settings.data.implementations.overwritter;

import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.List;

/**
 * Full settings that forward every member to the wrapped settings; a subclass overrides what it changes.
 */
public abstract class AFullSettingsDataGenericOverwritter implements IFullSettingsDataGeneric {

	/**
	 * Protected so subclasses can fall back to the wrapped value inside their overrides.
	 */
	protected final IFullSettingsDataGeneric data;

	/**
	 * data is kept as given; a null data makes every forwarded call throw NullPointerException.
	 */
	protected AFullSettingsDataGenericOverwritter(final IFullSettingsDataGeneric data) {
		this.data = data;
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.data.getSalvoes();
	}

	@Override
	public ITrigger getTrigger() {
		return this.data.getTrigger();
	}

	@Override
	public ICoder getCoder() {
		return this.data.getCoder();
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return this.data.getCoderSimu();
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return this.data.getTransducerCalibrations();
	}

	@Override
	public boolean isAlwaysRxModeEnabled() {
		return this.data.isAlwaysRxModeEnabled();
	}

	@Override
	public boolean isSaturationDetectionEnabled() {
		return this.data.isSaturationDetectionEnabled();
	}
}
