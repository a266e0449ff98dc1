package fr.m2m.hal.platform.portable.mantis.fw.standard.properties;

import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwStandardPropertiesGen1;

/**
 * Mantis standard firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class MantisFwStandardProperties extends GekkoGenericFwStandardPropertiesGen1 {

	private static final int FRAME_VERSION = 13;

	public MantisFwStandardProperties() {
		super(FRAME_VERSION);
	}
}
