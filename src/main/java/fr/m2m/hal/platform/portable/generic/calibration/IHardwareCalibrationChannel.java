package fr.m2m.hal.platform.portable.generic.calibration;

/**
 * Calibration tables that linearize a value per channel, one table per channel group.
 */
public interface IHardwareCalibrationChannel {

	boolean initialize();

	boolean hasBeenInitialized();

	int getCalibrationTableCount();

	String getChannelName(int channelIdx);

	/**
	 * @return the value to command so that the hardware gives value
	 */
	double linearizeValue(int channelIdx, double value);

	double getMinValue(int channelIdx);

	double getMaxValue(int channelIdx);

	/**
	 * @return true when the table comes from the instrument, false when it is a default table
	 */
	boolean hasCalibration(int groupIdx);

	short[] getCalibrationTableData(int groupIdx);

	boolean setCalibrationTableData(int groupIdx, short[] data, boolean store);

	boolean resetCalibrationTable(int groupIdx);

	boolean reloadCalibration(int groupIdx);
}
