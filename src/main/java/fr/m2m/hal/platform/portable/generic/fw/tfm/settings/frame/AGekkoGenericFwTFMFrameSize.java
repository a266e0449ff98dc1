package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * Frame sizes of the TFM firmware: no autotest block.
 */
public abstract class AGekkoGenericFwTFMFrameSize extends AGenericFrameSize {

	@Override
	public int getAutotestBlockSize(final IFullSettingsData data) {
		return 0;
	}
}
