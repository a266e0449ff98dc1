package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * Post-processing context of one salvo of the settings.
 */
public interface ISalvoContext
{
	int getSalvoId();

	int getPixelXCount();

	int getPixelZCount();

	boolean isEchoDynXEnabled();

	boolean isEchoDynZEnabled();

	boolean isPixelDataEnabled();

	/**
	 * Writes the context into a file of rootDir whose name starts with prefixId.
	 * 
	 * @return true on success
	 */
	boolean exportContext(String rootDir, String prefixId);
}
