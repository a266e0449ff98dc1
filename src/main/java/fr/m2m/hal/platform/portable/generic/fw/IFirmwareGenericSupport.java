package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * Support of one firmware of a platform: its folder, its properties, its tools and its settings
 * generator.
 */
public interface IFirmwareGenericSupport {

	/**
	 * @return the firmware folder (fw.properties, groups.csv, settings.csv, ...)
	 */
	File getFwRootFile();

	IHALFirmwareProperties getFwProperties();

	IFwTools getFwTools();

	ISettingsGeneratorPortable getSettingsGenerator();
}
