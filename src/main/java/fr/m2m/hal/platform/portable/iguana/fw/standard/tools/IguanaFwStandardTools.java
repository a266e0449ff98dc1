/*
 * Iguana standard firmware tools that add no behaviour of their own; the constructor only forwards
 * the firmware properties and platform tools to the generic base.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard.tools;

import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.AGekkoGenericFwStandardTools;

/**
 * Iguana FW Standard Tools implementation.
 *
 */
public class IguanaFwStandardTools extends AGekkoGenericFwStandardTools {

    public IguanaFwStandardTools(IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools) {
        super(fwProperties, tools);
    }
}
