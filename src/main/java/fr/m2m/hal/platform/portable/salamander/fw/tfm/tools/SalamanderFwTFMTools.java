package fr.m2m.hal.platform.portable.salamander.fw.tfm.tools;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;

/**
 * Salamander TFM tools: TFM areas in two zones (A and B).
 */
public class SalamanderFwTFMTools extends AGekkoGenericFwTFMTools {

	public SalamanderFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools tools) {
		super(fwProperties, tools);
	}
}
