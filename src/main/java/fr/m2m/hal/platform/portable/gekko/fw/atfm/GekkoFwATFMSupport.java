/*
 * Assembles the Gekko ATFM firmware support from a firmware root directory. The public constructor
 * loads the firmware properties from two property files in that directory and builds platform
 * tools from the platform's PA channel limits. It hands both to the private constructor, which
 * wires them into the ATFM tools and into the ATFM settings generator. That generator is fed with
 * the groups and settings CSV files from the same directory. The two static factories are public
 * and can also be called on their own.
 */
package fr.m2m.hal.platform.portable.gekko.fw.atfm;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.properties.GekkoFwATFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.settings.GekkoNormalSettingsGeneratorATFM;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.tools.GekkoFwATFMTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.properties.GekkoGenericFwATFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoFwATFMSupport extends FirmwareGenericSupport
{
	/**
	 * File names resolved against the firmware root; the two property files are loaded together,
	 * and the two CSV files go to the settings generator.
	 */
	private static final String FW_PROPERTIES_FILENAME = "fw.properties";
	private static final String FW_AUTO_GENERATED_PROPERTIES_FILENAME = "fw_auto_generated.properties";
	private static final String FW_SETTINGS_CSV_FILENAME = "settings.csv";
	private static final String FW_SETTINGS_GROUP_CSV_FILENAME = "groups.csv";
	
	/**
	 * The factories run inside the delegating call, so the properties are loaded and the tools
	 * exist before the base class is constructed.
	 */
	public GekkoFwATFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, boolean useEmulation, IFIRComputer firComputer) {
		this(
				fwRoot,
				settingsAjuster,
				dataProvider,
				platformProperties,

				createFwProperties(fwRoot),
				createPlatformTools(useEmulation,platformProperties, firComputer)
				);
	}
	
	/**
	 * A single properties instance and a single platform tools instance are shared by the tools
	 * object and the settings generator.
	 */
	private GekkoFwATFMSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, IGenericFwATFMProperties fwProperties, IPlatformTools plateFormTools)
	{
		super(	fwRoot, 
				fwProperties, 
				new GekkoFwATFMTools(
						fwProperties, 
						plateFormTools
				), new GekkoNormalSettingsGeneratorATFM(
						platformProperties,
						fwProperties,
						settingsAjuster,
						new File(fwRoot,FW_SETTINGS_GROUP_CSV_FILENAME),
						new File(fwRoot,FW_SETTINGS_CSV_FILENAME),
						plateFormTools,
						dataProvider
				));
	}
	
	public static IGenericFwATFMProperties createFwProperties(File fwRoot) {
		GekkoGenericFwATFMProperties fwProperties = new GekkoFwATFMProperties();		
		fwProperties.load(new File(fwRoot,FW_PROPERTIES_FILENAME), new File(fwRoot,FW_AUTO_GENERATED_PROPERTIES_FILENAME));

		return fwProperties;
	}
	
	/**
	 * The emulation flag and the platform's maximum PA channel counts (total, reception, emission)
	 * configure the tools; the FIR computer is passed through unchanged.
	 */
	public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties, IFIRComputer firComputer) {
		return new GekkoGenericFwATFMPlatformTools(
				useEmulation, 
				platformProperties.getCountOfPAChannelMax(), 
				platformProperties.getCountOfPAChannelReceptionMax(), 
				platformProperties.getCountOfPAChannelEmissionMax(),
				firComputer);
	}
}
