package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITrigger;

import java.util.List;

/**
 * Full settings of the standard and TFM firmwares: a list of salvoes and what they share.
 */
public interface IFullSettingsDataGeneric extends IFullSettingsData {

	List<ISalvoBase> getSalvoes();
	ITrigger getTrigger();
	ICoder getCoder();
	ICoderSimu getCoderSimu();
	List<ITransducerCalibration> getTransducerCalibrations();
	boolean isAlwaysRxModeEnabled();
	boolean isSaturationDetectionEnabled();
}
