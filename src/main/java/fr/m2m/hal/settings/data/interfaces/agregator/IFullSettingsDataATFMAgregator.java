/*
 * Extends the ATFM full settings with one method that takes a partial settings object, the kind of
 * change made while acquiring.
 */
package fr.m2m.hal.settings.data.interfaces.agregator;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

/**
 * ATFM full settings that partial settings change.
 */
public interface IFullSettingsDataATFMAgregator extends IFullSettingsDataATFM {

	void setPartialSettings(IPartialSettingsGeneratorData partial);
}
