package fr.m2m.hal.calibration;

import java.util.Date;

/**
 * Hardware calibration of the platform as the host sees it: calibration date and the gain tables
 * of each kind, read from the instrument or from the default tables.
 */
public interface ICalibrationManager {

    /**
     * Kind of calibration table: conventional (UT) gain or phased-array (PA) gain.
     */
    enum Type { UT_GAIN, PA_GAIN }

    boolean isCalibrated();

    Date getCalibrationDate();

    /**
     * Marks the system as not calibrated.
     */
    boolean resetCalibrationDate();

    /**
     * Marks the system as calibrated now.
     */
    boolean setCalibrationDate();

    /**
     * @return true when the table comes from the instrument, false when it is a default table
     */
    boolean hasCalibration(Type type, int idx);

    boolean canBeCalibrated(Type type);

    /**
     * Erases the table stored in the instrument and falls back on the default table.
     */
    boolean resetCalibration(Type type, int idx);

    int getCalibrationTableCount(Type type);

    ICalibrationData getCalibrationTable(Type type, int idx);

    /**
     * @param store true to write the table to the instrument, false to use it in memory only
     */
    boolean setCalibrationTable(Type type, int idx, ICalibrationData calibration, boolean store, double lnaThreshold);

    /**
     * Reads the table again from the instrument, or the default table when it holds none.
     */
    boolean reloadCalibration(Type type, int idx);
}
