package fr.m2m.hal.calibration;

/**
 * A calibration table.
 */
public interface ICalibrationData {

    double[] getData();
}
