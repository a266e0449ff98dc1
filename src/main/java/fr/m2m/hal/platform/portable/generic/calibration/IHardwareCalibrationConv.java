package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Conventional gain calibration tables, one per channel group, handed to the firmware settings.
 */
public interface IHardwareCalibrationConv {

	boolean initialize();

	boolean hasBeenInitialized();

	void configureLinearizationSettings(IChunkCalibrationConvSetter setter);

	boolean hasCalibration(int groupIdx);

	/**
	 * Builds the table from the measured values.
	 */
	boolean setCalibrationTableData(int groupIdx, double[] value, boolean store, double lnaThreshold);

	short[] getCalibrationTableData(int groupIdx);

	boolean resetCalibrationTable(int groupIdx);

	boolean reloadCalibration(int groupIdx);
}
