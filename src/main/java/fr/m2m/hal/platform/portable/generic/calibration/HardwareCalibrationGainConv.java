/*
 * Keeps one linearization tool per conv gain group. Each tool is built from that group's EEPROM
 * block when the block reads, and otherwise from a default CSV file named after the group's
 * channel range; fromCalibration records which source was used. Subclasses supply the EEPROM block
 * for a group. initialize must run before configureLinearizationSettings or
 * getCalibrationTableData, which use the tools directly. Storing or resetting a table clears every
 * group, writes or clears the EEPROM block, then runs initialize to rebuild all groups from their
 * sources.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

import java.io.File;

/**
 * This class is used to manage the conv gain calibration of uts.
 *
 */
public abstract class HardwareCalibrationGainConv implements IHardwareCalibrationConv {

    protected static String DEFAULT_CALIB_FILE_NAME = "convGain_db2lin_";
    private static String NEUTRAL_FILE_NAME = "convGain_neutre";

    protected final File calibrationFileRoot;
    protected File neutralTableFile;

    private final double TABLE_STEP = 10;
    private final double TABLE_PRECISION = 10;

    /**
     * One entry per group; null until initialize or reloadCalibration fills it, and null again
     * after clear.
     */
    protected final LinearizationTool[] linearizationTool;

    protected boolean initialized = false;

    /**
     * True for a group whose table came from EEPROM; false when it came from the default file or
     * was changed without storing.
     */
    protected final boolean[] fromCalibration;

    public HardwareCalibrationGainConv(int groupCount, File calibrationFileRoot) {
        this.calibrationFileRoot = calibrationFileRoot;
        this.fromCalibration = new boolean[groupCount];
        this.linearizationTool = new LinearizationTool[groupCount];
        this.neutralTableFile = new File(calibrationFileRoot, NEUTRAL_FILE_NAME + ".csv");
    }

    /**
     * Must return a fresh block for the group; a read result of false sends that group to its
     * default file.
     */
    abstract protected IEepromData createEpromBlock(int groupIdx);

    @Override
    public boolean initialize() {
        for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
            IEepromData gainConvTables;
            short[] data;
            gainConvTables = createEpromBlock(groupIdx);
            if (gainConvTables.read()) {
                data = gainConvTables.getData();
                this.fromCalibration[groupIdx] = true;
            } else {
                DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(this.calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + this.convertGroupToCh(groupIdx) + ".csv"));
                data = dataCalib.getData();
                this.fromCalibration[groupIdx] = false;
            }

            // Both fixed constants are passed unchanged to every tool built in this class.
            this.linearizationTool[groupIdx] = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
        }
        this.initialized = true;
        return this.initialized;
    }

    @Override
    public boolean hasBeenInitialized() {
        return this.initialized;
    }

    /**
     * Resets every group, not just one, so callers run initialize afterwards to rebuild all tools.
     */
    private void clear() {
        this.initialized = false;
        for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
            this.linearizationTool[groupIdx] = null;
            this.fromCalibration[groupIdx] = false;
        }
    }

    /**
     * Returns the channel range covered by a group, as "min-max".
     *
     * @param groupIdx group index
     *
     */
    protected String convertGroupToCh(int groupIdx) {
        // Each group covers two consecutive channels numbered from 1: group 0 gives "1-2" and
        // group 2 gives "5-6".
        int chMin = groupIdx * 2 + 1;
        int chMax = chMin + 1;
        return chMin + "-" + chMax;
    }

    @Override
    public void configureLinearizationSettings(IChunkCalibrationConvSetter setter) {
        int groupIdx;

        for (groupIdx = 0; groupIdx < linearizationTool.length; groupIdx++) {
            int idx = 0;
            short[] grpData = this.linearizationTool[groupIdx].getCalibrationTable();
            // With a 3-value table and a setter expecting 5 values, indices 3 and 4 both receive
            // the value at index 2.
            int max = grpData.length;
            
            for (; idx < max; idx++) {
                setter.set_staticParam_conv_gain_value(groupIdx, idx, grpData[idx]);
            }
            // WARNING conv table not same size between old and new generator !!!
            // remaining values are filled with the last table value
            int maxConvGainValues = setter.count_staticParam_conv_gain_values(groupIdx);
            for (; idx < maxConvGainValues; idx++) {
                setter.set_staticParam_conv_gain_value(groupIdx, idx, grpData[max-1]);
            }
        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
            sb.append("conv gain (db2lin) #").append(groupIdx).append((this.fromCalibration[groupIdx]) ? " [CALIB]" : " [DEFAULT]").append(" = {");
            if (linearizationTool[groupIdx] != null) {
                for (short s : this.linearizationTool[groupIdx].getCalibrationTable()) {
                    sb.append(" ").append(s);
                }
            }
            sb.append(" }\n");
        }
        return sb.toString();
    }

    @Override
    public boolean hasCalibration(int groupIdx) {
        return this.fromCalibration[groupIdx];
    }

    @Override
    public boolean setCalibrationTableData(int groupIdx, double[] value, boolean store, double lnaThreshold) {

        if (store) {
            this.clear();
            IEepromData gainConvTables;

            gainConvTables = createEpromBlock(groupIdx);

            // rebuild CalibrationTable from the given values
            linearizationTool[groupIdx] = new LinearizationTool(value, TABLE_STEP, TABLE_PRECISION);
            // The EEPROM receives the linearized table, built with the neutral table file and
            // lnaThreshold, not the raw values.
            boolean res = gainConvTables.write(linearizationTool[groupIdx].linearizeTableConv(value, lnaThreshold, neutralTableFile, true));

            // All groups are re-read from their sources, and the result is false if either the
            // write or the reload fails.
            return this.initialize() && res;
        }

        // Without storing, a copy of the values goes through the existing tool, so the caller's
        // array is not handed over, and the group is marked as not from calibration.
        linearizationTool[groupIdx].linearizeTableConv(value.clone(), lnaThreshold, neutralTableFile, true);
        this.fromCalibration[groupIdx] = false;

        return true;
    }

    @Override
    public short[] getCalibrationTableData(int groupIdx) {
        return this.linearizationTool[groupIdx].getCalibrationTable();
    }

    public boolean resetCalibrationTable(int groupIdx) {
        this.clear();
        IEepromData gainConvTables;
        gainConvTables = createEpromBlock(groupIdx);
        // With the block cleared, the following initialize falls back to the default file for this
        // group whenever the block no longer reads.
        boolean res = gainConvTables.clear();
        return this.initialize() && res;
    }

    /**
     * Rebuilds one group only, leaving the other groups and the initialized flag as they are; it
     * always returns true.
     */
    public boolean reloadCalibration(int groupIdx) {
        IEepromData gainConvTables;
        short[] data;
        gainConvTables = createEpromBlock(groupIdx);
        if (gainConvTables.read()) {
            data = gainConvTables.getData();
            this.fromCalibration[groupIdx] = true;
        } else {
            DefaultCalibrationValuesShort dataCalib = new DefaultCalibrationValuesShort(new File(this.calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + this.convertGroupToCh(groupIdx) + ".csv"));
            data = dataCalib.getData();
            this.fromCalibration[groupIdx] = false;
        }

        this.linearizationTool[groupIdx] = new LinearizationTool(data, TABLE_STEP, TABLE_PRECISION);
        return true;
    }

}
