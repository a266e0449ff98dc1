/*
 * Assembles the Salamander ATFM firmware support. The public constructor first loads the ATFM
 * firmware properties and builds platform tools from the emulation flag, the platform's PA channel
 * maximums and the FIR computer, then hands both to a private constructor. That constructor gives
 * the parent the firmware root, the properties, Gekko ATFM tools built on the platform tools, and
 * a Salamander ATFM settings generator that shares the same properties, platform tools and data
 * provider.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.properties.GekkoFwATFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.tools.GekkoFwATFMTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.settings.SalamanderSettingsGeneratorATFM;

import java.io.File;

/**
 * Builds the Salamander ATFM firmware support from files under fwRoot: the two properties files
 * and the groups/settings CSV pair. The ATFM firmware properties and tools are those of the
 * Gekko ATFM firmware.
 */
public class SalamanderFwATFMSupport extends FirmwareGenericSupport {

	public SalamanderFwATFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
			final IPlatformProperties platformProperties, final boolean useEmulation, final IFIRComputer firComputer) {
		// Both factories run as arguments of this(...), so the properties files are read and the
		// platform tools built before the parent constructor runs.
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot),
				createPlatformTools(useEmulation, platformProperties, firComputer));
	}

	/**
	 * Exists because a constructor cannot keep locals before calling super: taking the properties
	 * and tools as parameters lets the one instance of each reach both the tools and the settings
	 * generator.
	 */
	private SalamanderFwATFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
			final IPlatformProperties platformProperties, final IGenericFwATFMProperties fwProperties, final IPlatformTools platformTools) {
		super(fwRoot, fwProperties, new GekkoFwATFMTools(fwProperties, platformTools), new SalamanderSettingsGeneratorATFM(platformProperties,
				fwProperties, settingsAjuster, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), platformTools, dataProvider));
	}

	/**
	 * Loads fw.properties together with fw_auto_generated.properties from fwRoot.
	 */
	public static IGenericFwATFMProperties createFwProperties(final File fwRoot) {
		final GekkoFwATFMProperties fwProperties = new GekkoFwATFMProperties();
		// Both files are loaded into the same object.
		fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
		return fwProperties;
	}

	/**
	 * The PA channel maximums are read from the platform properties at each call, in the order
	 * total, reception, emission.
	 */
	public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties, final IFIRComputer firComputer) {
		return new GekkoGenericFwATFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(),
				platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
	}
}
