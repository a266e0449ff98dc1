/*
 * Configures the generic standard-firmware settings buffer writer for the normal Gekko firmware by
 * fixing its PA type, while forwarding the platform properties, firmware properties and buffer
 * mapper support untouched.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

public class GekkoNormalFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter {

	public GekkoNormalFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties, final IGekkoGenericFwGenericProperties fwProperties, final IBufferMapperSupport bufferMapperSupport) {
		// PA_64 is the only value this class adds, and every instance of this writer uses it.
		super(platformProperties, fwProperties, bufferMapperSupport, Tools.EPAType.PA_64);
	}

}
