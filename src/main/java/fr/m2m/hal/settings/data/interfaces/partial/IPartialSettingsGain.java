/*
 * Carries the three gains, in dB, that replace the current ones while acquiring.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * New gains (dB).
 */
public interface IPartialSettingsGain extends IPartialSettingsGeneratorData {

	double getAnalogicGainOnElementaryChannel();
	double getFirstNumericGainOnSum();
	double getSecondNumericGainOnSum();
}
