package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;

/**
 * TFM digital gain split (dB): the part the firmware's data scale factor takes and the part left to
 * the post-processing.
 */
public class TFMDigitalGains implements ITFMDigitalGains {

	private final double postProcessingGain;
	private final double scaleAdjustdB;

	public TFMDigitalGains(final double postProcessingGain, final double scaleAdjustdB) {
		this.postProcessingGain = postProcessingGain;
		this.scaleAdjustdB = scaleAdjustdB;
	}

	@Override
	public double getPostProcessingGain() {
		return this.postProcessingGain;
	}

	@Override
	public double getScaleAdjustdB() {
		return this.scaleAdjustdB;
	}
}
