/*
 * Routes calibration requests for the two gain types to the tables held by the extended manager.
 * UT_GAIN goes to either the legacy or the current conv gain table, chosen by
 * useCalibConvGainLegacy on every call, and PA_GAIN goes to the PA gain table. Other types raise
 * UnsupportedOperationException, except in canBeCalibrated, which answers false. The hardware
 * calibration status is read once from HwIdentification and cached; both date setters drop the
 * cache, so the next isCalibrated call reads and logs it again.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.calibration.CalibrationData;
import fr.m2m.hal.calibration.CalibrationDataType;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.identification.HwIdentification;

import java.util.Date;

/**
 * Class who manages the calibration of the hardware.
 *
 */
public class CalibrationManager implements ICalibrationManager {

    /**
     * Source of the group counts and the per-type tables; every per-type method asks it on each
     * call instead of keeping the tables.
     */
    private final IHardwareCalibrationManagerExtended calibrationManagerExtended;

    /**
     * Null means the status has not been read since construction or since the last date change.
     */
    private Boolean calibrated = null;

    public CalibrationManager(IHardwareCalibrationManagerExtended calibrationManagerExtended) {
        this.calibrationManagerExtended = calibrationManagerExtended;
    }

    @Override
    public boolean isCalibrated() {
        if (calibrated == null) {
            // The hardware is queried only on the first call after a reset; later calls return the
            // cached value without logging.
            calibrated = HwIdentification.get().isCalibrated();
            if (calibrated) {
                LogSettings.printLn("[HALPP] System is calibrated <" + this.getCalibrationDate() + ">");
            } else {
                LogSettings.printLn("[HALPP] System is not calibrated !");
            }
        }
        return calibrated;
    }

    public Date getCalibrationDate() {
        return HwIdentification.get().getCalibrationDate();
    }

    public boolean resetCalibrationDate() {
        calibrated = null;
        // Writes a fixed date instead of clearing it; the cache was dropped above, so the next
        // isCalibrated call queries the hardware again.
        return HwIdentification.get().setCalibrationDate(new Date(946681200000L));//GMT: Friday 31 December 1999 23:00:00
    }

    public boolean setCalibrationDate() {
        calibrated = null;
        // Uses the current time; the cache is dropped first so isCalibrated picks up the new
        // status.
        return HwIdentification.get().setCalibrationDate(new Date());
    }

    public boolean hasCalibration(ICalibrationManager.Type type, int idx) {
        switch (type) {
            case UT_GAIN:
                if (this.calibrationManagerExtended.useCalibConvGainLegacy()) {
                    return this.calibrationManagerExtended.getCalibConvGainLegacy().hasCalibration(idx);
                }
                return this.calibrationManagerExtended.getCalibConvGain().hasCalibration(idx);
            case PA_GAIN:
                return this.calibrationManagerExtended.getCalibPAGain().hasCalibration(idx);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * A type with no group count answers false here instead of throwing, unlike the other per-type
     * methods.
     */
    public boolean canBeCalibrated(ICalibrationManager.Type type) {
        switch (type) {
            case UT_GAIN:
                return this.calibrationManagerExtended.getGroupConvGainCount() > 0;
            case PA_GAIN:
                return this.calibrationManagerExtended.getGroupPAGainCount() > 0;
        }
        return false;
    }

    public boolean resetCalibration(ICalibrationManager.Type type, int idx) {
        switch (type) {
            case UT_GAIN:
                if (!this.calibrationManagerExtended.useCalibConvGainLegacy()) {
                    return this.calibrationManagerExtended.getCalibConvGain().resetCalibrationTable(idx);
                }
                return this.calibrationManagerExtended.getCalibConvGainLegacy().resetCalibrationTable(idx);
            case PA_GAIN:
                return this.calibrationManagerExtended.getCalibPAGain().resetCalibrationTable(idx);
            default:
                throw new UnsupportedOperationException();
        }
    }

    public int getCalibrationTableCount(ICalibrationManager.Type type) {
        switch (type) {
            case UT_GAIN:
                return this.calibrationManagerExtended.getGroupConvGainCount();
            case PA_GAIN:
                return this.calibrationManagerExtended.getGroupPAGainCount();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Each call builds a new CalibrationData from the selected table's current data, with the
     * calibrated flag taken from hasCalibration for the same index.
     */
    public ICalibrationData getCalibrationTable(ICalibrationManager.Type type, int idx) {
        switch (type) {
            case UT_GAIN:
                if (!calibrationManagerExtended.useCalibConvGainLegacy()) {
                    // Both UT_GAIN branches pass the same fixed numeric parameters and differ only
                    // in which table supplies the values.
                    return new CalibrationData(
                            hasCalibration(type, idx),
                            null,
                            CalibrationDataType.dB2dB,
                            0., 40., 1., 0., 400., 1.,
                            calibrationManagerExtended.getCalibConvGain().getCalibrationTableData(idx));
                }
                return new CalibrationData(
                        hasCalibration(type, idx),
                        null,
                        CalibrationDataType.dB2dB,
                        0., 40., 1., 0., 400., 1.,
                        calibrationManagerExtended.getCalibConvGainLegacy().getCalibrationTableData(idx));

            case PA_GAIN:
                // PA_GAIN uses its own set of fixed parameters, with the values taken from the PA
                // gain table.
                return new CalibrationData(
                        hasCalibration(type, idx),
                        null,
                        CalibrationDataType.dB2dB,
                        0., 40., 0.1, 509., 0., 1.,
                        calibrationManagerExtended.getCalibPAGain().getCalibrationTableData(idx));

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * lnaThreshold reaches the table only for the current conv gain table and for the PA gain
     * table on IGUANA platforms; the other paths convert the values to shorts and drop it.
     */
    public boolean setCalibrationTable(ICalibrationManager.Type type, int idx, ICalibrationData calibration, boolean store, double lnaThreshold) {
        switch (type) {
            case UT_GAIN:
                // The conv gain table takes the double values together with lnaThreshold. The
                // legacy table gets the values converted to shorts, and lnaThreshold is not passed.
                if (!calibrationManagerExtended.useCalibConvGainLegacy()) {
                    return calibrationManagerExtended.getCalibConvGain().setCalibrationTableData(idx, calibration.getData(), store, lnaThreshold);
                }
                return calibrationManagerExtended.getCalibConvGainLegacy().setCalibrationTableData(idx, CalibrationData.toArrayOfShort(calibration.getData()), store);
            case PA_GAIN:
                // The double-valued PA gain setter is used on IGUANA and its emulator; every other
                // platform gets the short conversion.
                switch (HwIdentification.get().getPlatform()) {
                    case IGUANA:
                    case IGUANA_EMU:
                        return calibrationManagerExtended.getCalibPAGain().setCalibrationTableData(idx, calibration.getData(), store, lnaThreshold);
                    default:
                        return calibrationManagerExtended.getCalibPAGain().setCalibrationTableData(idx, CalibrationData.toArrayOfShort(calibration.getData()), store);
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Reloads one table by index through whichever table the type and the legacy flag select;
     * unknown types throw.
     */
    public boolean reloadCalibration(ICalibrationManager.Type type, int idx) {
        switch (type) {
            case UT_GAIN:
                if (!this.calibrationManagerExtended.useCalibConvGainLegacy()) {
                    return this.calibrationManagerExtended.getCalibConvGain().reloadCalibration(idx);
                }
                return this.calibrationManagerExtended.getCalibConvGainLegacy().reloadCalibration(idx);
            case PA_GAIN:
                return this.calibrationManagerExtended.getCalibPAGain().reloadCalibration(idx);
            default:
                throw new UnsupportedOperationException();
        }
    }

}
