package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * The hardware calibration tables of a platform: conventional gain, conventional high tension,
 * PA gain and PA high tension.
 */
public interface IHardwareCalibrationManagerExtended {

	/**
	 * Throws HALInternalException listing every table that does not fit the platform and firmware
	 * limits.
	 */
	void checkCalibration(ISettingsGeneratorPortable settingsGenerator);

	boolean initialize();

	/**
	 * Builds every table again.
	 */
	boolean refresh();

	boolean hasBeenInitialized();

	double linearizeConvAnalogicGain(int channelIdx, double analogicGain);

	double linearizeConvHT(int channelIdx, double voltage);

	double linearizePaHT(int channelIdx, double voltage);

	void configureLinearizationSettings(IChunkCalibrationPASetter setter);

	void configureLinearizationSettings(IChunkCalibrationConvSetter setter);

	int getGroupConvGainCount();

	int getGroupPAGainCount();

	boolean useCalibConvGainLegacy();

	IHardwareCalibrationConv getCalibConvGain();

	IHardwareCalibrationChannel getCalibConvGainLegacy();

	IHardwareCalibrationChannel getCalibConvHT();

	IHardwareCalibrationPA getCalibPAGain();

	IHardwareCalibrationChannel getCalibPAHT();
}
