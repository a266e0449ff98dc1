/*
 * Two-group HT PA calibration, + and -, with an optional 50 ohm file variant.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import java.io.File;

public class HardwareCalibrationHTPAPolarized extends HardwareCalibrationHTPA {
	public HardwareCalibrationHTPAPolarized(File calibrationFileRoot, boolean useCharge50Ohm) {
		super(new String[] { "+", "-" }, calibrationFileRoot, useCharge50Ohm);
	}
}
