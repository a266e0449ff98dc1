/*
 * Iguana autotest firmware tools holding only the platform tools; asFwTFMTools throws for them,
 * because this class does not implement IFwTFMTools.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest.tools;

import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;

/**
 * Iguana FW AutoTest Tools implementation.
 */
public class IguanaFwAutoTestTools extends AGekkoGenericFwGenericTools {

	public IguanaFwAutoTestTools(final IPlatformTools tools) {
		super(tools);
	}
}
