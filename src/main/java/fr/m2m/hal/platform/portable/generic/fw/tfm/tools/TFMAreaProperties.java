package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

/**
 * TFM area in one zone: tofX x tofZ time of flights for pixelX x pixelZ image pixels.
 *
 * @see TFMAreaPropertiesInternal
 */
public class TFMAreaProperties implements ITFMAreaProperties {

	private final int tofX;
	private final int tofZ;
	private final int pixelX;
	private final int pixelZ;

	/**
	 * Count of time of flights the firmware holds for one area.
	 */
	protected final int countOfTofMax;

	public TFMAreaProperties(final int tofX, final int tofZ, final int pixelX, final int pixelZ, final int countOfTofMax) {
		this.tofX = tofX;
		this.tofZ = tofZ;
		this.pixelX = pixelX;
		this.pixelZ = pixelZ;
		this.countOfTofMax = countOfTofMax;
	}

	@Override
	public int getTofX() {
		return this.tofX;
	}

	@Override
	public int getTofZ() {
		return this.tofZ;
	}

	@Override
	public int getPixelX() {
		return this.pixelX;
	}

	@Override
	public int getPixelZ() {
		return this.pixelZ;
	}

	@Override
	public boolean isValid() {
		return this.tofX >= 2 && this.tofZ >= 2 && this.tofX * this.tofZ <= this.countOfTofMax;
	}

	@Override
	public String toString() {
		return " countOfTofMax=" + countOfTofMax + " tofX=" + tofX + " tofZ=" + tofZ + " pixelX=" + pixelX + " pixelZ=" + pixelZ + " pixel=" + pixelX * pixelZ;
	}
}
