package fr.m2m.hal.platform.portable.salamander.fw.tfm.properties;

import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwTFMPropertiesGen1;

/**
 * Salamander TFM firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class SalamanderFwTFMProperties extends GekkoGenericFwTFMPropertiesGen1 {

	private static final int FRAME_VERSION = 13;

	public SalamanderFwTFMProperties() {
		super(FRAME_VERSION);
	}
}
