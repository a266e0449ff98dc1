package fr.m2m.hal.platform.portable.gekko.fw.tfm.tools;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;

/**
 * Gekko TFM tools: TFM areas in two zones (A and B).
 */
public class GekkoFwTFMTools extends AGekkoGenericFwTFMTools {

	public GekkoFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools tools) {
		super(fwProperties, tools);
	}
}
