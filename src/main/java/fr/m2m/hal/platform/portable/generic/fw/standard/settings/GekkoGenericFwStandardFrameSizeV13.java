/*
 * Gives the frame sizes of standard firmware frames of version 13. Every block size is inherited
 * from the version 12 class, and only the header size is replaced by the one FrameCharacterizer
 * gives for version 13.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.frame.GekkoGenericFwStandardFrameSizeV12;

/**
 * Standard firmware frames of version 13: the blocks of version 12 behind the version 13 header.
 */
public class GekkoGenericFwStandardFrameSizeV13 extends GekkoGenericFwStandardFrameSizeV12 {

	/**
	 * Computed once for each instance from the frame version 13 and returned unchanged by
	 * getFrameHeaderSize.
	 */
	private final int FRAME_HEADER_SIZE = FrameCharacterizer.getHeaderSize(13);

	public GekkoGenericFwStandardFrameSizeV13(final IPlatformTools tools) {
		super(tools);
	}

	@Override
	public int getFrameHeaderSize() {
		return this.FRAME_HEADER_SIZE;
	}
}
