package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Adjusts the settings a generator writes to the hardware calibration of the platform: pulse
 * voltages and conventional analog gains are linearized, and the gain tables are written into the
 * settings.
 */
public interface ISettingsAjuster {

	/**
	 * @return the voltage (V) to command so that the PA group delivers the voltage asked
	 */
	double linearizePaHT(int groupIdx, double voltage);

	/**
	 * @return the voltage (V) to command so that the conventional group delivers the voltage asked
	 */
	double linearizeConvHT(int groupIdx, double voltage);

	/**
	 * @return the analog gain (dB) to command so that the conventional channel delivers the gain
	 *         asked
	 */
	double linearizeConvAnalogicGain(int channelIdx, double analogicGain);

	void configureLinearizationPASettings(IChunkCalibrationPASetter setter);

	void configureLinearizationConvSettings(IChunkCalibrationConvSetter setter);
}
