package fr.m2m.hal.platform.portable.gen1.fw.tfm.settings.frame;

import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.AGekkoGenericSwTFMFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;

/**
 * Frame sizes of the software TFM frames of the Gen1 platforms, built from their V13 firmware frames.
 */
public class Gen1SwTFMFrameSize extends AGekkoGenericSwTFMFrameSize {

	public Gen1SwTFMFrameSize(final IPlatformTools tools) {
		super(tools, new GekkoGenericFwTFMFrameSizeV13(tools));
	}
}
