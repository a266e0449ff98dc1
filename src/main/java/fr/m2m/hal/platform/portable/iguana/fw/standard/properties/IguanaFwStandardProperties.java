package fr.m2m.hal.platform.portable.iguana.fw.standard.properties;

import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwStandardPropertiesGen2;

/**
 * Iguana standard firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class IguanaFwStandardProperties extends GekkoGenericFwStandardPropertiesGen2 {

	private static final int FRAME_VERSION = 13;

	public IguanaFwStandardProperties() {
		super(FRAME_VERSION);
	}
}
