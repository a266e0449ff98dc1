package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Phased-array gain calibration table, handed to the firmware settings.
 */
public interface IHardwareCalibrationPA {

	boolean initialize();

	boolean hasBeenInitialized();

	void configureLinearizationSettings(IChunkCalibrationPASetter setter);

	boolean hasCalibration(int groupIdx);

	short[] getCalibrationTableData(int groupIdx);

	boolean resetCalibrationTable(int groupIdx);

	boolean setCalibrationTableData(int groupIdx, short[] data, boolean store);

	boolean reloadCalibration(int groupIdx);

	/**
	 * Builds the table from the measured values.
	 */
	boolean setCalibrationTableData(int groupIdx, double[] data, boolean store, double lnaThreshold);
}
