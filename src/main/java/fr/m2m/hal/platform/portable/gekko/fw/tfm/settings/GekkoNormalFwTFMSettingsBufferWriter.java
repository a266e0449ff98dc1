/*
 * Configures the shared TFM settings buffer writer for the Gekko. It fixes the PA type to the
 * 64-channel value and passes the mapper, firmware properties and platform properties straight to
 * the base class.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsBufferWriter;

/**
 * Gekko TFM buffer writer: 64 PA channels, no MUX.
 */
public class GekkoNormalFwTFMSettingsBufferWriter extends GekkoGenericFwTFMSettingsBufferWriter
{
    public GekkoNormalFwTFMSettingsBufferWriter(final IBufferMapperSupport bufferMapperSupport, final IGekkoFwTFMProperties fwProperties,
                                                final IPlatformProperties platformProperties)
    {
        // The PA type is the only thing this subclass chooses, and it is fixed. All mapping and
        // writing behaviour comes from the generic writer.
        super(bufferMapperSupport, fwProperties, Tools.EPAType.PA_64, platformProperties);
    }
}
