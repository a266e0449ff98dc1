package fr.m2m.hal.fw.tools.tfm;

/**
 * Size of a TFM area: time of flights and image pixels along X and Z.
 */
public interface ITFMAreaProperties {

	int getTofX();

	int getTofZ();

	int getPixelX();

	int getPixelZ();

	/**
	 * @return true when the area fits the firmware's count of time of flights
	 */
	boolean isValid();
}
