/*
 * Converts conventional HT values into commands through per-group tables that initialize reads
 * only from CSV files, never from EEPROM, so every group reports as a default. Emission channels
 * are split evenly across groups. The constructor rejects counts that do not divide, and the
 * channel index divided by the channels per group selects the table. linearizeValue throws when
 * the tool flags the value as outside its table. The write, reset and reload operations throw
 * UnsupportedOperationException.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;

public class HardwareCalibrationHTConv implements IHardwareCalibrationChannel {
	private static String DEFAULT_CALIB_FILE_NAME = "convHT";

	final File calibrationFileRoot;
	private final int channelEmissionCount;
	private final int groupCount;
	private final LinearizationTool[] linearizationTool;
	/**
	 * Result array handed back to the tool on each call and replaced by its return. Index 0 is the
	 * command, and a positive index 1 marks an out-of-table value.
	 */
	private double[] cacheResult;
	private boolean initialized = false;
	private final boolean[] fromCalibration;

	private final double TABLE_STEP = 1.0d;
	private final double TABLE_PRECISION = 1.0d;

	public HardwareCalibrationHTConv(int groupCount, int channelEmissionCount, File calibrationFileRoot) {
		this.calibrationFileRoot = calibrationFileRoot;
		this.groupCount = groupCount;
		linearizationTool = new LinearizationTool[groupCount];
		fromCalibration = new boolean[groupCount];

		this.channelEmissionCount = channelEmissionCount;
		// An even split is needed because both file naming and table lookup divide
		// channelEmissionCount by groupCount.
		if (channelEmissionCount % groupCount != 0) {
			throw new HALInternalException("ChannelCount must be divisible per groupCount !");
		}
	}

	@Override
	public boolean initialize() {
		for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
			// Each group's table is read from convHT plus the channel-range suffix, for example
			// convHT_1-4.csv.
			DefaultCalibrationValuesShort data = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv"));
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

	/**
	 * Builds the file suffix. With 8 channels in 2 groups, group 1 covers channels 5 to 8 and
	 * gives _5-8. With one channel or fewer the suffix is empty, giving convHT.csv.
	 */
	private String convertGroupToCh(int groupIdx) {
		if (channelEmissionCount <= 1) {
			return "";
		}

		final int grpChCount = (channelEmissionCount / groupCount);
		final int chMin = (groupIdx * grpChCount) + 1;
		final int chMax = chMin + grpChCount - 1;
		return "_" + chMin + "-" + chMax;
	}

	/**
	 * With 4 channels per group, channel 6 gives table 6 / 4 = 1. Indexes at or above
	 * channelEmissionCount throw.
	 */
	private int getTableIdx(int channelIdx) {
		final int grpChCount = (channelEmissionCount / groupCount);
		if (channelIdx >= channelEmissionCount) {
			throw new HALInternalException("Invalid conventional channel \"" + channelIdx + "\"");
		}

		return channelIdx / grpChCount;
	}

	@Override
	public double linearizeValue(int channelIdx, double value) {
		final int tableIdx = getTableIdx(channelIdx);

		// Check value is in-bound and compute real command
		cacheResult = linearizationTool[tableIdx].getValueLinearized(value, cacheResult);
		if (cacheResult[1] > 0) {
			throw new HALInternalException("Conv HT value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value + ">");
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

		// The largest accepted input is the last index times the step, so a 51-entry table gives
		// 50.0.
		final int lastValueIdx = linearizationTool[tableIdx].getCalibrationTable().length - 1;

		return lastValueIdx * TABLE_STEP;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < linearizationTool.length; idx++) {
			sb.append("conv HT #");
			sb.append(idx);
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
	public int getCalibrationTableCount() {
		return linearizationTool.length;
	}

	@Override
	public String getChannelName(int channelIdx) {
		return "" + (channelIdx + 1);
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
