/*
 * Converts requested conventional gain values into hardware commands through one LinearizationTool
 * table per group. initialize reads each group from the EEPROM block that the subclass builds in
 * createEpromBlock. When that read fails, it falls back to a CSV default file and records the
 * source in fromCalibration. Channels map to tables in pairs, and linearizeValue throws when the
 * tool flags the value as outside its table. Storing or resetting clears every group, changes one
 * EEPROM block, then calls initialize, so all groups are reloaded, not only the one touched.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;

import java.io.File;

public abstract class HardwareCalibrationGainConvLegacy implements IHardwareCalibrationChannel {
	protected static String DEFAULT_CALIB_FILE_NAME = "convGain_db2db_";

	protected final File calibrationFileRoot;
	protected final LinearizationTool[] linearizationTool;
	/**
	 * Result array from the previous linearization, handed back to the tool on the next call and
	 * replaced by what it returns. Index 0 holds the command, and index 1 is positive when the
	 * value fell outside the table.
	 */
	protected double[] cacheResult;
	protected boolean initialized = false;
	/**
	 * Per group, true only when the table was read from EEPROM. It is false when the table came
	 * from the CSV default or was set in memory without storing.
	 */
	protected final boolean[] fromCalibration;

	protected final double TABLE_STEP = 1.0d;
	protected final double TABLE_PRECISION = 10.0d;

	public HardwareCalibrationGainConvLegacy(int groupCount, File calibrationFileRoot) {
		this.calibrationFileRoot = calibrationFileRoot;
		linearizationTool = new LinearizationTool[groupCount];
		fromCalibration = new boolean[groupCount];
	}

	protected abstract IEepromData createEpromBlock(int groupIdx);

	@Override
	public boolean initialize() {
		for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
			IEepromData gainConvTables = createEpromBlock(groupIdx);
			short[] data;
			if (gainConvTables.read()) {
				data = gainConvTables.getData();
				fromCalibration[groupIdx] = true;
			} else {
				// The default file is named after the group's channel pair, so group 1 reads
				// convGain_db2db_3-4.csv under calibrationFileRoot.
				DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv"));
				data = dataCalib.getData();
				fromCalibration[groupIdx] = false;
			}

			linearizationTool[groupIdx] = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
		}
		initialized = true;
		return initialized;
	}

	@Override
	public boolean hasBeenInitialized() {
		return initialized;
	}

	private void clear() {
		this.initialized = false;
		for (int groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
			linearizationTool[groupIdx] = null;
			fromCalibration[groupIdx] = false;
		}
	}

	@Override
	public int getCalibrationTableCount() {
		return linearizationTool.length;
	}

	@Override
	public String getChannelName(int channelIdx) {
		return "" + (channelIdx + 1);
	}

	/**
	 * Gives the 1-based channel pair of a group: chMin = 2 * group + 1, so group 0 gives 1-2 and
	 * group 1 gives 3-4.
	 */
	private String convertGroupToCh(int groupIdx) {
		final int chMin = (groupIdx * 2) + 1;
		final int chMax = chMin + 1;
		return chMin + "-" + chMax;
	}

	/**
	 * Channels 0 and 1 share table 0, and channels 2 and 3 share table 1. Any other index throws,
	 * whatever groupCount was given.
	 */
	private static int getTableIdx(int channelIdx) {
		int tableIdx;
		switch (channelIdx) {
		case 0:
		case 1:
			tableIdx = 0;

			break;
		case 2:
		case 3:
			tableIdx = 1;

			break;
		default:
			throw new HALInternalException("Invalid conventional channel \"" + channelIdx + "\"");
		}
		return tableIdx;
	}

	@Override
	public double linearizeValue(int channelIdx, double value) {
		final int tableIdx = getTableIdx(channelIdx);

		// Check value is in-bound and compute real command
		cacheResult = linearizationTool[tableIdx].getValueLinearized(value, cacheResult);
		if (cacheResult[1] > 0) {
			throw new HALInternalException("Conv gain value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value + ">");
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

		// The largest accepted input is the last table index times the step, so a 21-entry table
		// gives 20 * 1.0 = 20.0.
		final int lastValueIdx = linearizationTool[tableIdx].getCalibrationTable().length - 1;

		return lastValueIdx * TABLE_STEP;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < linearizationTool.length; idx++) {
			sb.append("conv gain (db2db) #");
			sb.append(idx);
			sb.append(fromCalibration[idx] ? " [CALIB]" : " [DEFAULT]");
			sb.append(" = {");
			// linearizationTool[idx] is null before initialize and after clear: the table is then
			// shown empty.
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
		if (store) {
			// Storing drops every group's table, writes the data to this group's EEPROM block,
			// then reloads all groups. The result is true only if both the write and the reload
			// return true.
			clear();

			IEepromData gainConvTables = createEpromBlock(groupIdx);
			boolean res = gainConvTables.write(data);

			return initialize() && res;
		} else {
			fromCalibration[groupIdx] = false;
			// Not stored, so only this group's table is replaced. It gets a copy, so later changes
			// to the caller's array do not reach it, and the group is marked as not from
			// calibration.
			linearizationTool[groupIdx] = new LinearizationTool(data.clone(), TABLE_STEP, TABLE_PRECISION);
			return true;
		}
	}

	@Override
	public boolean resetCalibrationTable(int groupIdx) {
		// Erases this group's EEPROM block, then reloads all groups. This group then falls back to
		// its CSV default whenever the EEPROM read fails.
		clear();

		IEepromData gainConvTables = createEpromBlock(groupIdx);
		boolean res = gainConvTables.clear();

		return initialize() && res;
	}

	@Override
	public boolean reloadCalibration(int groupIdx) {
		// Reloads only this group, with the same EEPROM-then-CSV choice as initialize. The other
		// groups and the initialized flag are left unchanged.
		IEepromData gainConvTables = createEpromBlock(groupIdx);
		short[] data;
		if (gainConvTables.read()) {
			data = gainConvTables.getData();
			fromCalibration[groupIdx] = true;
		} else {
			DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv"));
			data = dataCalib.getData();
			fromCalibration[groupIdx] = false;
		}
		linearizationTool[groupIdx] = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);

		return true;
	}
}
