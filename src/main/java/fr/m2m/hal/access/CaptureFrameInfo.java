/*
 * Answers IFrameInfo queries from one IFrameCharacteristics. The frame size comes from the
 * characterized frame, statistics presence from its shot statistics, and image data address and
 * size from its pixel data for the given salvo and data index.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.access.frame.IFrameCharacteristics;

/**
 * Frame info built from one characterized frame; it answers for every frame of the same settings
 * context, whatever the frame id.
 */
public class CaptureFrameInfo implements IFrameInfo {

	/**
	 * The single characterization that every answer is read from.
	 */
	private final IFrameCharacteristics frameCharacteristics;

	/**
	 * The platform properties are accepted but not kept; only the characteristics matter.
	 */
	public CaptureFrameInfo(final IFrameCharacteristics frameCharacteristics,
			final IGeneralPlatformProperties platformProperties) {
		this.frameCharacteristics = frameCharacteristics;
	}

	@Override
	public long getFrameSize(final int frameId) {
		return this.frameCharacteristics.getFrameSize();
	}

	@Override
	public boolean hasDataStatistics(final int salvoId, final int dataId) {
		return this.frameCharacteristics.hasShotStatistics(salvoId, dataId);
	}

	@Override
	public long getImageDataAddress(final int frameId, final int salvoId, final int dataId) {
		return this.frameCharacteristics.getPixelDataAddress(salvoId, dataId);
	}

	@Override
	public long getImageDataSize(final int frameId, final int salvoId, final int dataId) {
		return this.frameCharacteristics.getPixelDataSize(salvoId, dataId);
	}
}
