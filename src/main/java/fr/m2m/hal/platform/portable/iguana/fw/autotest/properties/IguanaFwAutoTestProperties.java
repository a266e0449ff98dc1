package fr.m2m.hal.platform.portable.iguana.fw.autotest.properties;

import fr.m2m.hal.platform.portable.generic.fw.generic.properties.AGenericFwProperties;

/**
 * Iguana autotest firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class IguanaFwAutoTestProperties extends AGenericFwProperties {

	private static final int FRAME_VERSION = 13;

	public IguanaFwAutoTestProperties() {
		super(FRAME_VERSION);
	}
}
