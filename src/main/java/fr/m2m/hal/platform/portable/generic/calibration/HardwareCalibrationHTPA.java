/*
 * Converts HT PA values into commands through one table per named group. Each table is read from a
 * CSV file named after the group and after whether the 50 ohm load is used. Subclasses supply the
 * group names, and the channel index given to linearizeValue is itself the group index, checked
 * against the name count. Nothing is read from EEPROM, so every table reports as a default. The
 * write, reset and reload operations throw UnsupportedOperationException.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;

public abstract class HardwareCalibrationHTPA implements IHardwareCalibrationChannel {
	private static String DEFAULT_CALIB_FILE_NAME = "paHT";

	final File calibrationFileRoot;
	private final LinearizationTool[] linearizationTool;
	/**
	 * Result array handed back to the tool on each call and replaced by its return. Index 0 is the
	 * command, and a positive index 1 marks an out-of-table value.
	 */
	private double[] cacheResult;
	private boolean initialized = false;
	private final boolean[] fromCalibration;
	private final String[] groupName;
	private final boolean useCharge50Ohm;

	private final double TABLE_STEP = 1.0d;
	private final double TABLE_PRECISION = 1.0d;

	public HardwareCalibrationHTPA(String[] groupName, File calibrationFileRoot, boolean useCharge50Ohm) {
		this.calibrationFileRoot = calibrationFileRoot;
		linearizationTool = new LinearizationTool[groupName.length];
		fromCalibration = new boolean[groupName.length];
		this.groupName = groupName;
		this.useCharge50Ohm = useCharge50Ohm;
	}

	@Override
	public boolean initialize() {
		for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
			// The name is paHT plus the group name, then .50 when the 50 ohm load is used, then
			// .csv, so group + with the load gives paHT+.50.csv.
			String fileName = DEFAULT_CALIB_FILE_NAME + groupName[groupIdx];
			if (useCharge50Ohm) {
				fileName += ".50";
			}
			fileName += ".csv";

			DefaultCalibrationValuesShort data = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, fileName));
			linearizationTool[groupIdx] = new LinearizationTool(data.getData(), TABLE_STEP, TABLE_PRECISION);
			fromCalibration[groupIdx] = false;
		}
		initialized = true;
		return true;
	}

	@Override
	public boolean hasBeenInitialized() {
		return initialized;
	}

	@Override
	public int getCalibrationTableCount() {
		return groupName.length;
	}

	@Override
	public String getChannelName(int channelIdx) {
		// Channel names are the group names, so channelIdx here is a group index.
		return groupName[channelIdx];
	}

	/**
	 * Returns the index unchanged after a range check, so valid channels run from 0 to
	 * groupName.length - 1.
	 */
	private int getTableIdx(int channelIdx) {
		if (channelIdx < 0 || channelIdx >= groupName.length) {
			throw new HALInternalException("Invalid HT group \"" + channelIdx + "\"");
		}

		return channelIdx;
	}

	@Override
	public double linearizeValue(int channelIdx, double value) {
		final int tableIdx = getTableIdx(channelIdx);

		// Check value is in-bound and compute real command
		cacheResult = linearizationTool[tableIdx].getValueLinearized(value, cacheResult);
		if (cacheResult[1] > 0) {
			throw new HALInternalException("PA HT value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value + ">");
		}
		return cacheResult[0];
	}

	@Override
	public double getMinValue(int channelIdx) {
		return 0;
	}

	@Override
	public double getMaxValue(int channelIdx) {
		final int tableIdx = getTableIdx(channelIdx);

		// The largest accepted input is the last index times the step, so a 101-entry table gives
		// 100.0.
		final int lastValueIdx = linearizationTool[tableIdx].getCalibrationTable().length - 1;

		return lastValueIdx * TABLE_STEP;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < linearizationTool.length; idx++) {
			sb.append("pa HT #");
			sb.append(groupName[idx]);
			sb.append(fromCalibration[idx] ? " [CALIB]" : " [DEFAULT]");
			sb.append(" = {");
			// The tables are null until initialize runs, and such a table prints as an empty list.
			if (linearizationTool[idx] != null) {
				for (short s : linearizationTool[idx].getCalibrationTable()) {
					sb.append(" ");
					sb.append(s);
				}
			}
			sb.append(" }\n");
		}
		return sb.toString();
	}

	@Override
	public boolean hasCalibration(int groupIdx) {
		return fromCalibration[groupIdx];
	}

	@Override
	public short[] getCalibrationTableData(int groupIdx) {
		return linearizationTool[groupIdx].getCalibrationTable();
	}

	@Override
	public boolean setCalibrationTableData(int groupIdx, short[] data, boolean store) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean resetCalibrationTable(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean reloadCalibration(int idx) {
		throw new UnsupportedOperationException();
	}
}
