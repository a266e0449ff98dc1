package fr.m2m.hal.access.frame;

import fr.m2m.hal.exceptions.HALInvalidDataException;

/**
 * Format of the values of a data block, given by the 2-byte code that leads the block.
 */
public enum EDataFormat {
	/** code 1: signed 16-bit values */
	INT16(1, 2),
	/** code 2: signed 32-bit values */
	INT32(2, 4);

	private final short code;
	private final int byteSize;

	EDataFormat(final int code, final int byteSize) {
		this.code = (short) code;
		this.byteSize = byteSize;
	}

	/**
	 * @return the size of one value (bytes)
	 */
	public int getByteSize() {
		return this.byteSize;
	}

	/**
	 * @param code code read from a frame
	 * 
	 * @return the format of that code
	 */
	public static EDataFormat getDataFormat(final short code) {
		for (EDataFormat format : values()) {
			if (format.code == code) {
				return format;
			}
		}
		throw new HALInvalidDataException("data format code " + code);
	}
}
