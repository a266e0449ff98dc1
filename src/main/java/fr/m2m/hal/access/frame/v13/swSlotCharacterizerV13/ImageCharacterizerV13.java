/*
 * Parses one v1.3 image block in a single pass and then reads values out of its sections. The
 * block is laid out as an id, a column count, a row count, a type bitmask, a 2-byte statistics
 * field, and then the pixel, horizontal echo and vertical echo sections in that fixed order, each
 * present only if its bit is set. characterizeImage records each section's offset and size
 * relative to the block start and the data formats it finds. The extract methods rely on those
 * stored formats and counts, so they only work after characterizeImage has run. They read from
 * buffers that the caller positions at the start of the matching section.
 */
package fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.swSlot.IImageCharacteristics;

import java.nio.ByteBuffer;

/**
 * Image data characterizer for v1.3 frame format.
 */
public class ImageCharacterizerV13 extends ACharacterizer implements IImageCharacteristics {
	/** Image id */
	private int imageId;
	/** Column count */
	private int columnCount;
	/** Row count */
	private int rowCount;
	/** Pixel data available */
	private boolean hasPixelData;
	/** H echo available */
	private boolean hasHEcho;
	/** V echo available */
	private boolean hasVEcho;
	/** Pixel value data format */
	private EDataFormat pixelDataFormat;
	/** H echo value data format */
	private EDataFormat hEchoValueDataFormat;
	/** H echo index data format */
	private EDataFormat hEchoIndexDataFormat;
	/** V echo value data format */
	private EDataFormat vEchoValueDataFormat;
	/** V echo index data format */
	private EDataFormat vEchoIndexDataFormat;
	/** Pixel data address */
	private int pixelDataAddress;
	/** Pixel data size */
	private int pixelDataSize;
	/** H echo data address */
	private int hEchoDataAddress;
	/** H echo data size */
	private int hEchoDataSize;
	/** V echo data address */
	private int vEchoDataAddress;
	/** V echo data size */
	private int vEchoDataSize;
	/** Image size */
	private int imageSize;
	/** Image statistics data address */
	private int imageStatisticsDataAddress;
	/** Image statistics data size */
	private int imageStatisticsDataSize;

	/**
	 * @param image Image data buffer (begin at image id)
	 * 
	 * @return Characterized image
	 */
	public static IImageCharacteristics characterizeImage(final ByteBuffer image) {
		ImageCharacterizerV13 characterizer = new ImageCharacterizerV13();
		// All offsets are stored relative to this entry position, and the absolute getShort(int)
		// reads leave the buffer position unchanged.
		int begin = image.position();

		int position = begin;
		characterizer.imageId = image.getShort(position); // 2 bytes
		position += 2;
		characterizer.columnCount = image.getShort(position); // 2 bytes
		position += 2;
		characterizer.rowCount = image.getShort(position); // 2 bytes
		position += 2;
		int type = image.getShort(position); // 2 bytes
		position += 2;
		// Each bit enables one optional section; for example, type 0x05 yields pixel data and a V
		// echo but no H echo.
		characterizer.hasPixelData = (type & 0x01) == 0x01;
		characterizer.hasHEcho = (type & 0x02) == 0x02;
		characterizer.hasVEcho = (type & 0x04) == 0x04;

		// image statistics
		characterizer.imageStatisticsDataAddress = position - begin;
		// The statistics field is a fixed 2 bytes at offset 8, so its size always works out to 2,
		// which is why hasImageStatistics returns true unconditionally.
		position += 2; // 2 bytes
		characterizer.imageStatisticsDataSize = position - begin - characterizer.imageStatisticsDataAddress;

		// image
		if (characterizer.hasPixelData) {
			characterizer.pixelDataAddress = position - begin;
			// The pixel section is a 2-byte format code followed by columnCount*rowCount samples.
			// For example, 4 columns by 3 rows with a 2-byte format gives 2 + 12*2 = 26 bytes.
			characterizer.pixelDataFormat = EDataFormat.getDataFormat(image.getShort(position)); // 2 bytes
			position += 2;
			position += characterizer.columnCount * characterizer.rowCount * characterizer.pixelDataFormat.getByteSize();
			characterizer.pixelDataSize = position - begin - characterizer.pixelDataAddress;
		} else {
			// Integer.MIN_VALUE marks an absent section's address and size, and its format stays
			// null, so callers must check hasPixelData first.
			characterizer.pixelDataAddress = Integer.MIN_VALUE;
			characterizer.pixelDataSize = Integer.MIN_VALUE;
		}

		// h echo
		if (characterizer.hasHEcho) {
			// The H echo section holds one value per column and then one index per column, and
			// each array is preceded by its own 2-byte format code. With 4 columns and 2-byte
			// formats it spans 2+8+2+8 = 20 bytes.
			characterizer.hEchoDataAddress = position - begin;
			characterizer.hEchoValueDataFormat = EDataFormat.getDataFormat(image.getShort(position)); // 2 bytes
			position += 2;
			position += characterizer.columnCount * characterizer.hEchoValueDataFormat.getByteSize();
			characterizer.hEchoIndexDataFormat = EDataFormat.getDataFormat(image.getShort(position)); // 2 bytes
			position += 2;
			position += characterizer.columnCount * characterizer.hEchoIndexDataFormat.getByteSize();
			characterizer.hEchoDataSize = position - begin - characterizer.hEchoDataAddress;
		} else {
			characterizer.hEchoDataAddress = Integer.MIN_VALUE;
			characterizer.hEchoDataSize = Integer.MIN_VALUE;
		}

		// v echo
		if (characterizer.hasVEcho) {
			// Mirrors the H echo layout with one entry per row instead of per column.
			characterizer.vEchoDataAddress = position - begin;
			characterizer.vEchoValueDataFormat = EDataFormat.getDataFormat(image.getShort(position)); // 2 bytes
			position += 2;
			position += characterizer.rowCount * characterizer.vEchoValueDataFormat.getByteSize();
			characterizer.vEchoIndexDataFormat = EDataFormat.getDataFormat(image.getShort(position)); // 2 bytes
			position += 2;
			position += characterizer.rowCount * characterizer.vEchoIndexDataFormat.getByteSize();
			characterizer.vEchoDataSize = position - begin - characterizer.vEchoDataAddress;
		} else {
			characterizer.vEchoDataAddress = Integer.MIN_VALUE;
			characterizer.vEchoDataSize = Integer.MIN_VALUE;
		}

		// This is the total number of bytes consumed from begin, including the statistics field
		// and every present section.
		characterizer.imageSize = position - begin;
		return characterizer;
	}

	@Override
	public Integer getImageId() {
		return this.imageId;
	}

	@Override
	public int getImageSize() {
		return this.imageSize;
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	@Override
	public boolean hasPixelData() {
		return this.hasPixelData;
	}

	@Override
	public boolean hasHEcho() {
		return this.hasHEcho;
	}

	@Override
	public boolean hasVEcho() {
		return this.hasVEcho;
	}

	@Override
	public boolean hasImageStatistics() {
		return true;
	}

	@Override
	public int getImageStatisticsDataAddress() {
		return this.imageStatisticsDataAddress;
	}

	@Override
	public int getImageStatisticsDataSize() {
		return this.imageStatisticsDataSize;
	}

	@Override
	public int getPixelDataAddress() {
		return this.pixelDataAddress;
	}

	@Override
	public int getPixelDataSize() {
		return this.pixelDataSize;
	}

	@Override
	public EDataFormat getPixelDataFormat() {
		return this.pixelDataFormat;
	}

	@Override
	public int getHEchoDataAddress() {
		return this.hEchoDataAddress;
	}

	@Override
	public int getHEchoDataSize() {
		return this.hEchoDataSize;
	}

	@Override
	public EDataFormat getHEchoValueDataFormat() {
		return this.hEchoValueDataFormat;
	}

	@Override
	public EDataFormat getHEchoIndexDataFormat() {
		return this.hEchoIndexDataFormat;
	}

	@Override
	public int getVEchoDataAddress() {
		return this.vEchoDataAddress;
	}

	@Override
	public int getVEchoDataSize() {
		return this.vEchoDataSize;
	}

	@Override
	public EDataFormat getVEchoValueDataFormat() {
		return this.vEchoValueDataFormat;
	}

	@Override
	public EDataFormat getVEchoIndexDataFormat() {
		return this.vEchoIndexDataFormat;
	}

	@Override
	public float extractImageDuration(final ByteBuffer imageStatisticsBuffer) {
		// The low 15 bits hold the duration, scaled down by one million, while bit 0x8000 is the
		// HV flag read by extractImageHVStatus. For example, a raw value of 0x81F4 gives 500/1e6 =
		// 0.0005 and HV true. The buffer must start at the statistics field.
		return (short) (imageStatisticsBuffer.getShort(0) & 0x7FFF) / 1_000_000f;
	}

	@Override
	public boolean extractImageHVStatus(final ByteBuffer imageStatisticsBuffer) {
		return (imageStatisticsBuffer.getShort(0) & 0x8000) == 0x8000;
	}

	@Override
	public float extractPixelValue(final ByteBuffer pixelData, final int columnIndex, final int rowIndex) {
		float s_Ecran = -1;
		switch (pixelDataFormat) {
			case INT16:
				// The offset 2 skips the section's format code, and samples are stored row-major.
				// For example, with 4 columns, row 1, column 2 and a 2-byte format, the read is at
				// offset 2 + (1*4+2)*2 = 14.
				s_Ecran = pixelData.getShort(2 + (rowIndex * columnCount + columnIndex) * pixelDataFormat.getByteSize());
				break;
			case INT32:
				s_Ecran = pixelData.getInt(2 + (rowIndex * columnCount + columnIndex) * pixelDataFormat.getByteSize());
				break;
			default:
				// Only INT16 and INT32 are read here, even though parsing accepted whatever format
				// code the block declared.
				throw new UnsupportedOperationException();
		}
		return s_Ecran;
	}

	@Override
	public float extractHEchoValue(final ByteBuffer hEchoData, final int columnIndex) {
		// skip value data format (2 bytes)
		float value = -1;
		switch (hEchoValueDataFormat) {
			case INT16:
				// hEchoData must start at the H echo section's value format code.
				value = hEchoData.getShort(2 + columnIndex * hEchoValueDataFormat.getByteSize());
				break;
			case INT32:
				value = hEchoData.getInt(2 + columnIndex * hEchoValueDataFormat.getByteSize());
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return value;
	}

	@Override
	public int extractHEchoRowIndex(final ByteBuffer hEchoData, final int columnIndex) {
		// skip value data
		int hEchoValueoffset = 2 + columnCount * hEchoValueDataFormat.getByteSize();

		int index = -1;
		// Only 16-bit indices are supported; any other index format throws.
		switch (hEchoIndexDataFormat) {
			case INT16:
				index = hEchoData.getShort(hEchoValueoffset + 2 + columnIndex * hEchoIndexDataFormat.getByteSize());
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return index;
	}

	@Override
	public float extractVEchoValue(final ByteBuffer vEchoData, final int rowIndex) {
		// skip value data format (2 bytes)
		float value = -1;
		switch (vEchoValueDataFormat) {
			case INT16:
				// vEchoData must start at the V echo section's value format code.
				value = vEchoData.getShort(2 + rowIndex * vEchoValueDataFormat.getByteSize());
				break;
			case INT32:
				value = vEchoData.getInt(2 + rowIndex * vEchoValueDataFormat.getByteSize());
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return value;
	}

	@Override
	public int extractVEchoColumnIndex(final ByteBuffer vEchoData, final int rowIndex) {
		// skip value data
		int vEchoValueoffset = 2 + rowCount * vEchoValueDataFormat.getByteSize();

		int index = -1;
		switch (vEchoIndexDataFormat) {
			case INT16:
				index = vEchoData.getShort(vEchoValueoffset + 2 + rowIndex * vEchoIndexDataFormat.getByteSize());
				break;
			default:
				throw new UnsupportedOperationException();
		}

		return index;
	}
}
