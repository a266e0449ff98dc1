/*
 * Four-group HT PA calibration, grp_1 to grp_4, without the 50 ohm load.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import java.io.File;

public class HardwareCalibrationHTPAGroup16 extends HardwareCalibrationHTPA {
	public HardwareCalibrationHTPAGroup16(File calibrationFileRoot) {
		super(new String[] { "grp_1", "grp_2", "grp_3", "grp_4" }, calibrationFileRoot, false);
	}

	@Override
	public double linearizeValue(int channelIdx, double value) {
		// The channel is folded modulo 16 before the group check. Channel 17 uses grp_2, while
		// channel 20 folds to 4 and throws.
		return super.linearizeValue(channelIdx % 16, value);
	}

}
