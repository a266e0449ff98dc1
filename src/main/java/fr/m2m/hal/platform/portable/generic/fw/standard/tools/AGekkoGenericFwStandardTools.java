/*
 * Adds the standard firmware's properties to the generic firmware tools. Subclasses reach the
 * platform tools through the parent and the firmware properties through getFwProperties, and both
 * are fixed at construction.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;

/**
 * Base of the standard firmware tools.
 */
public abstract class AGekkoGenericFwStandardTools extends AGekkoGenericFwGenericTools {

	private final IGekkoGenericFwStandardProperties fwProperties;

	/**
	 * The platform tools go to the parent; only the firmware properties are kept here.
	 */
	protected AGekkoGenericFwStandardTools(final IGekkoGenericFwStandardProperties fwProperties, final IPlatformTools platformTools) {
		super(platformTools);
		this.fwProperties = fwProperties;
	}

	protected IGekkoGenericFwStandardProperties getFwProperties() {
		return this.fwProperties;
	}
}
