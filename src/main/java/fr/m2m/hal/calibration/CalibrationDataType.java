package fr.m2m.hal.calibration;

/**
 * Units of a calibration table: dB2dB maps a gain in dB to the gain in dB to command.
 */
public enum CalibrationDataType {
    dB2dB
}
