package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Characteristics of the footer of a frame. Addresses are relative to the footer.
 */
public interface IFooterCharacteristics {

	int getFooterPaddingSize();

	boolean hasFooterPadding();

	boolean hasFrameStatistics();

	int getFrameStatisticsDataAddress();

	int getFrameStatisticsDataSize();

	/**
	 * @return the firmware frame duration (s)
	 */
	float extractFrameDuration(ByteBuffer frameStatisticsData);
}
