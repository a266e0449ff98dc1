package fr.m2m.hal.platform.portable.gekko.fw.standard.properties;

import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwStandardPropertiesGen1;

/**
 * Gekko standard firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class GekkoFwStandardProperties extends GekkoGenericFwStandardPropertiesGen1 {

	private static final int FRAME_VERSION = 13;

	public GekkoFwStandardProperties() {
		super(FRAME_VERSION);
	}
}
