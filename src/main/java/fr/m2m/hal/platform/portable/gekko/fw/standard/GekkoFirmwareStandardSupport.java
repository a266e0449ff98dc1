/*
 * Assembles the Gekko standard-firmware support from a firmware root directory in two steps. The
 * public constructor loads properties from fw.properties and fw_auto_generated.properties, builds
 * standard platform tools from the platform's PA channel limits, and delegates to the private
 * constructor. The private constructor wires the properties and tools into the standard tools
 * object and into the standard settings generator. That generator also receives the firmware root,
 * the groups and settings CSV files, the calibration manager and the FIR computer.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.standard.properties.GekkoFwStandardProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.standard.tools.GekkoFwStandardTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoFirmwareStandardSupport  extends FirmwareGenericSupport{

	/**
	 * The emulation flag and the maximum PA channel counts (total, reception, emission) configure
	 * the standard platform tools, and the filter computer is passed through.
	 */
	public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties, IFIRComputer filterComputer) {
		return new GekkoGenericFwStandardPlatformTools(
				useEmulation, 
				platformProperties.getCountOfPAChannelMax(), 
				platformProperties.getCountOfPAChannelReceptionMax(), 
				platformProperties.getCountOfPAChannelEmissionMax(),
				filterComputer);
	}
	
	/**
	 * Both property files are loaded into one fresh properties object before it is returned.
	 */
	public static IGekkoGenericFwStandardProperties createFwProperties(File fwRoot) {
		GekkoFwStandardProperties fwProperties = new GekkoFwStandardProperties();
		
		fwProperties.load(new File(fwRoot,"fw.properties"), new File(fwRoot,"fw_auto_generated.properties"));
		
		return fwProperties;
	}

	/**
	 * The same FIR computer instance reaches both the platform tools and the settings generator,
	 * and the properties are loaded before the base class is built.
	 */
	public GekkoFirmwareStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformGenericPropertiesGen1 platformProperties, boolean useEmulation, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
		this(
				fwRoot,
				settingsAjuster,
				dataProvider,
				platformProperties,

				createFwProperties(fwRoot),
				createPlatformTools(useEmulation,platformProperties, firComputer),
				calibrationManager,
				firComputer
				);
	}

	/**
	 * A single properties instance and a single tools instance are shared by the tools object and
	 * the settings generator.
	 */
	private GekkoFirmwareStandardSupport(
			File fwRoot, 
			ISettingsAjuster settingsAjuster, 
			IDataProvider dataProvider, 
			IPlatformGenericPropertiesGen1 platformProperties, 

			IGekkoGenericFwStandardProperties fwProperties,
			IPlatformTools plateFormTools, 
			ICalibrationManager calibrationManager, 
			IFIRComputer filterComputer)
	{
		super(	fwRoot, 
				fwProperties, 
				new GekkoFwStandardTools(
						fwProperties,
						plateFormTools
				), new GekkoNormalFwStandardSettingsGenerator(
						platformProperties,

						fwRoot,
						fwProperties,
						new File(fwRoot,"groups.csv"),
						new File(fwRoot,"settings.csv"),
						settingsAjuster,
						plateFormTools,
						dataProvider,
						calibrationManager,
						filterComputer
						)
		);
	}
}
