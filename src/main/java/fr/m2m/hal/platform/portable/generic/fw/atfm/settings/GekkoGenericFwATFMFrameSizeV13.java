package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

/**
 * ATFM firmware frames of version 13: the header, then the data slot with the ATFM record that
 * SettingsComputerATFM sizes.
 */
public class GekkoGenericFwATFMFrameSizeV13 extends AGenericFrameSize {

	private final int FRAME_HEADER_SIZE = FrameCharacterizer.getHeaderSize(13);

	/**
	 * The ATFM frame depends on the settings alone, not on the platform tools.
	 */
	public GekkoGenericFwATFMFrameSizeV13(final IPlatformTools tools) {
		super();
	}

	@Override
	public int getFrameHeaderSize() {
		return this.FRAME_HEADER_SIZE;
	}

	@Override
	public int getShotBlockSize(final IFullSettingsData data) {
		return SettingsComputerATFM.getDataSlotSize((IFullSettingsDataATFM) data);
	}

	@Override
	public int getFMCBlockSize(final IFullSettingsData data) {
		return 0;
	}

	@Override
	public int getSwBlockSize(final IFullSettingsData data) {
		return 0;
	}

	@Override
	public int getAutotestBlockSize(final IFullSettingsData data) {
		return 0;
	}
}
