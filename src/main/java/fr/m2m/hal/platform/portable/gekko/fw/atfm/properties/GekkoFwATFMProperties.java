package fr.m2m.hal.platform.portable.gekko.fw.atfm.properties;

import fr.m2m.hal.platform.portable.generic.fw.atfm.properties.GekkoGenericFwATFMProperties;

/**
 * Gekko ATFM firmware properties, loaded from the firmware folder's fw.properties and
 * fw_auto_generated.properties. Frames of version 13.
 */
public class GekkoFwATFMProperties extends GekkoGenericFwATFMProperties {

	private static final int FRAME_VERSION = 13;

	public GekkoFwATFMProperties() {
		super(FRAME_VERSION);
	}
}
