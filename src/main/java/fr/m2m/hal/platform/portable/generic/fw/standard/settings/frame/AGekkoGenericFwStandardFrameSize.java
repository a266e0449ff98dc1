package fr.m2m.hal.platform.portable.generic.fw.standard.settings.frame;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * Frame sizes of the standard firmware: no autotest block.
 */
public abstract class AGekkoGenericFwStandardFrameSize extends AGenericFrameSize {

	@Override
	public int getAutotestBlockSize(final IFullSettingsData data) {
		return 0;
	}
}
