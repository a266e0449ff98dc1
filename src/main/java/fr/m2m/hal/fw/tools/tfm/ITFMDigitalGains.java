package fr.m2m.hal.fw.tools.tfm;

/**
 * Split of the TFM digital gain (dB) between the firmware's data scale factor and the
 * post-processing.
 */
public interface ITFMDigitalGains {

	double getPostProcessingGain();

	double getScaleAdjustdB();
}
