package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * Sizes in bytes of a frame and of its blocks for given settings: header, FMC, shot, software and
 * autotest blocks, then the footer.
 */
public interface IFrameSize {

	int getFrameHeaderSize();

	int getShotBlockSize(IFullSettingsData data);

	int getFMCBlockSize(IFullSettingsData data);

	int getSwBlockSize(IFullSettingsData data);

	int getAutotestBlockSize(IFullSettingsData data);

	int getFrameFooterAddress(IFullSettingsData data);

	int getFrameFooterSize(IFullSettingsData data);

	int getFrameSize(IFullSettingsData data);
}
