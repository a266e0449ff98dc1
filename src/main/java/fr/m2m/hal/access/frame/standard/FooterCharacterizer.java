package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;

import java.nio.ByteBuffer;

/**
 * Footer characterizer of frame versions 12 and 13: uint32 firmware frame duration (us), int16
 * statistics flag (1 when the duration is given), then the padding.
 */
public class FooterCharacterizer extends ACharacterizer implements IFooterCharacteristics {

	/** Footer size without padding */
	private static final int FOOTER_SIZE = 6;

	private final int paddingSize;
	private final boolean hasFrameStatistics;

	/**
	 * @param frame frame buffer, the frame starting at index 0
	 * @param footerAddress footer address
	 * @param footerSize footer size, padding included
	 */
	public FooterCharacterizer(final ByteBuffer frame, final int footerAddress, final int footerSize) {
		this.paddingSize = Math.max(0, footerSize - FOOTER_SIZE);
		this.hasFrameStatistics = footerSize >= FOOTER_SIZE && frame.getShort(footerAddress + 4) != 0;
	}

	@Override
	public int getFooterPaddingSize() {
		return this.paddingSize;
	}

	@Override
	public boolean hasFooterPadding() {
		return this.paddingSize > 0;
	}

	@Override
	public boolean hasFrameStatistics() {
		return this.hasFrameStatistics;
	}

	@Override
	public int getFrameStatisticsDataAddress() {
		return 0;
	}

	@Override
	public int getFrameStatisticsDataSize() {
		return 4;
	}

	@Override
	public float extractFrameDuration(final ByteBuffer frameStatisticsData) {
		return (frameStatisticsData.getInt(0) & 0xFFFFFFFFL) / 1_000_000f;
	}
}
