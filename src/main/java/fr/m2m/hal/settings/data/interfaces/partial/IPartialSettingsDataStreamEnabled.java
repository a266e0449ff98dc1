package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * Turns the FMC data stream on or off.
 */
public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsGeneratorData {

	boolean isFMCEnabled();
}
