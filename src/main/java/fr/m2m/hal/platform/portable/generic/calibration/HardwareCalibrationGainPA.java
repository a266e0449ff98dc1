/*
 * Holds a single PA gain table as raw shorts and pushes it into firmware settings. The table is
 * read from the subclass's EEPROM block or, when that read fails, from the paGain.csv default.
 * getCalibrationTableData, resetCalibrationTable and both setCalibrationTableData overloads throw
 * for any group index other than 0. Storing writes to EEPROM and then reloads through initialize,
 * while unstored updates replace only the in-memory table. The double[] overload first converts
 * measured values to shorts with linearizeTablePA, using the LNA threshold and the
 * paGain_neutre.csv neutral file.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

public abstract class HardwareCalibrationGainPA implements IHardwareCalibrationPA {
	protected static String DEFAULT_CALIB_FILE_NAME = "paGain";
	private static String NEUTRAL_FILE_NAME = "paGain_neutre";

	private final double TABLE_STEP = 10.0d;
	private final double TABLE_PRECISION = 10.0d;

	protected final File neutralFile;
	protected final File calibrationFileRoot;
	protected short[] data;
	protected boolean initialized = false;
	protected boolean fromCalibration;

	public HardwareCalibrationGainPA(File calibrationFileRoot) {
		this.calibrationFileRoot = calibrationFileRoot;
		neutralFile = new File(calibrationFileRoot, NEUTRAL_FILE_NAME + ".csv");
	}

	protected abstract IEepromData createEpromBlock();

	@Override
	public boolean initialize() {
		IEepromData gainPaTables = createEpromBlock();
		if (gainPaTables.read()) {
			data = gainPaTables.getData();
			fromCalibration = true;
		} else {
			DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + ".csv"));
			data = dataCalib.getData();
			fromCalibration = false;
		}

		initialized = true;
		return initialized;
	}

	@Override
	public boolean hasBeenInitialized() {
		return initialized;
	}

	@Override
	public void configureLinearizationSettings(IChunkCalibrationPASetter setter) {
		// Copies the table into the firmware's fixed-size PA gain list. The table is cut when
		// longer and padded with its last entry when shorter, so 5 values into 8 slots fill slots
		// 0-4 from the table and slots 5-7 with data[4].
		int idx = 0;
		final int maxPaGainValues = setter.count_staticParam_pa_gain_values();
		final int max = Math.min(maxPaGainValues, data.length);
		// idx is declared outside the loop so that the padding loop continues where the copy
		// stopped.
		for (; idx < max; idx++) {
			setter.set_staticParam_pa_gain_value(idx, data[idx]);
		}
		for (; idx < maxPaGainValues; idx++) {
			// expand last value of table to complete firmware size
			setter.set_staticParam_pa_gain_value(idx, data[max - 1]);
		}
	}

	/**
	 * Leaves data null, so initialize must run again before configureLinearizationSettings reads
	 * the table.
	 */
	protected void clear() {
		this.initialized = false;
		this.fromCalibration = false;
		this.data = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("pa gain ");
		sb.append(fromCalibration ? "[CALIB]" : "[DEFAULT]");
		sb.append(" = {");
		if (data != null) {
			for (short s : data) {
				sb.append(" ");
				sb.append(s);
			}
		}
		sb.append(" }");
		return sb.toString();
	}

	/**
	 * The index is ignored because there is only one table.
	 */
	@Override
	public boolean hasCalibration(int _unused) {
		return fromCalibration;
	}

	@Override
	public short[] getCalibrationTableData(int groupIdx) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}
		return data;
	}

	@Override
	public boolean resetCalibrationTable(int groupIdx) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}

		clear();

		IEepromData gainPaTables = createEpromBlock();
		boolean res = gainPaTables.clear();

		return initialize() && res;
	}

	@Override
	public boolean setCalibrationTableData(int groupIdx, short[] data, boolean store) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}

		if (store) {
			clear();

			IEepromData gainPaTables = createEpromBlock();
			boolean res = gainPaTables.write(data);

			return initialize() && res;
		} else {
			this.data = data.clone();
			fromCalibration = false;
			return true;
		}
	}

	@Override
	public boolean reloadCalibration(int idx) {
		// Drops the table and the initialized flag, then reads EEPROM or the CSV default again.
		clear();
		return initialize();
	}

	@Override
	public boolean setCalibrationTableData(int groupIdx, double[] data, boolean store, double lnaThreshold) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}

		if (store) {
			clear();

			// The tool is built from the raw doubles and turns them into a short table, which is
			// written to EEPROM and read back by initialize.
			LinearizationTool linearizationTool = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
			IEepromData gainPaTable = createEpromBlock();
			boolean res = gainPaTable.write(linearizationTool.linearizeTablePA(data, lnaThreshold, neutralFile, false));

			return initialize() && res;
		} else {
			LinearizationTool linearizationTool = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
			// Not stored, so the converted copy replaces data in memory only and is marked as not
			// from calibration.
			this.data = linearizationTool.linearizeTablePA(data.clone(), lnaThreshold, neutralFile, false);
			fromCalibration = false;
			return true;
		}
	}
}
