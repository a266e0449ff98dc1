/*
 * Holds four references passed in at construction and returns each one unchanged through the
 * IFirmwareGenericSupport getters. Nothing here computes, loads or checks anything, so the folder,
 * properties, tools and generator fit together only as well as the caller built them.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * Ties a firmware folder to the properties loaded from it, its tools and its settings generator.
 */
public class FirmwareGenericSupport implements IFirmwareGenericSupport {

	private final File fwRoot;
	private final IHALFirmwareProperties fwProperties;
	private final IFwTools fwTools;
	private final ISettingsGeneratorPortable settingsGenerator;

	/**
	 * No argument is checked for null, so a null passed here is what its getter later returns.
	 */
	public FirmwareGenericSupport(final File fwRoot, final IHALFirmwareProperties fwProperties, final IFwTools fwTools,
			final ISettingsGeneratorPortable settingsGenerator) {
		this.fwRoot = fwRoot;
		this.fwProperties = fwProperties;
		this.fwTools = fwTools;
		this.settingsGenerator = settingsGenerator;
	}

	@Override
	public File getFwRootFile() {
		return this.fwRoot;
	}

	@Override
	public IHALFirmwareProperties getFwProperties() {
		return this.fwProperties;
	}

	@Override
	public IFwTools getFwTools() {
		return this.fwTools;
	}

	@Override
	public ISettingsGeneratorPortable getSettingsGenerator() {
		return this.settingsGenerator;
	}
}
