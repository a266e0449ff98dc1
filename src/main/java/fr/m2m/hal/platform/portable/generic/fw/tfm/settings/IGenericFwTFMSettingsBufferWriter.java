package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IGekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;

/**
 * Writer of the TFM firmwares' settings.
 */
public interface IGenericFwTFMSettingsBufferWriter extends IGekkoGenericFwGenericSettingsBufferWriter, IChunkTFMSetter, IChunkGainTFMSetter
{
}
