package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.EDataFormat;

import java.nio.ByteBuffer;

/**
 * Characteristics of one TFM image of the software slot. Addresses are relative to the image;
 * an absent block has address and size Integer.MIN_VALUE and a null format.
 */
public interface IImageCharacteristics {

	Integer getImageId();

	int getImageSize();

	int getColumnCount();

	int getRowCount();

	boolean hasPixelData();

	boolean hasHEcho();

	boolean hasVEcho();

	boolean hasImageStatistics();

	int getImageStatisticsDataAddress();

	int getImageStatisticsDataSize();

	int getPixelDataAddress();

	int getPixelDataSize();

	EDataFormat getPixelDataFormat();

	int getHEchoDataAddress();

	int getHEchoDataSize();

	EDataFormat getHEchoValueDataFormat();

	EDataFormat getHEchoIndexDataFormat();

	int getVEchoDataAddress();

	int getVEchoDataSize();

	EDataFormat getVEchoValueDataFormat();

	EDataFormat getVEchoIndexDataFormat();

	float extractImageDuration(ByteBuffer imageStatisticsBuffer);

	boolean extractImageHVStatus(ByteBuffer imageStatisticsBuffer);

	float extractPixelValue(ByteBuffer pixelData, int columnIndex, int rowIndex);

	float extractHEchoValue(ByteBuffer hEchoData, int columnIndex);

	int extractHEchoRowIndex(ByteBuffer hEchoData, int columnIndex);

	float extractVEchoValue(ByteBuffer vEchoData, int rowIndex);

	int extractVEchoColumnIndex(ByteBuffer vEchoData, int rowIndex);
}
