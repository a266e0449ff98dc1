/*
 * Assembles firmware support for the standard mode of this platform from a firmware root
 * directory. Static helpers build the platform tools from the platform's maximum PA channel counts
 * and load firmware properties from two files in that directory. The public constructor chains
 * into a private one so both objects are created once and shared by the tools wrapper and the
 * settings generator, which reads groups.csv and settings.csv from the same root.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.standard.properties.SalamanderFwStandardProperties;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.standard.tools.SalamanderFwStandardTools;

import java.io.File;

public class SalamanderFirmwareStandardSupport extends FirmwareGenericSupport {
	/**
	 * Passes the total, reception and emission PA channel maxima, in that order, together with the
	 * emulation flag and FIR computer.
	 */
	public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties, IFIRComputer firComputer) {
		return new GekkoGenericFwStandardPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(),
				platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(),
				firComputer);
	}

	public static IGekkoGenericFwStandardProperties createFwProperties(File fwRoot) {
		SalamanderFwStandardProperties fwProperties = new SalamanderFwStandardProperties();
		// Both files are expected under fwRoot; fw.properties is given before
		// fw_auto_generated.properties.
		fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
		return fwProperties;
	}

	public SalamanderFirmwareStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
			IPlatformGenericPropertiesGen1 platformProperties, boolean useEmulation, ICalibrationManager calibrationManager,
			IFIRComputer firComputer) {
		// Builds properties and tools here so the private constructor can hand the same instances
		// to both collaborators.
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation,
				platformProperties, firComputer), calibrationManager, firComputer);
	}

	private SalamanderFirmwareStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
			IPlatformGenericPropertiesGen1 platformProperties, IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools,
			ICalibrationManager calibrationManager, IFIRComputer firComputer) {
		super(fwRoot, fwProperties, new SalamanderFwStandardTools(fwProperties, tools), new SalamanderFwStandardSettingsGenerator(
				platformProperties, fwRoot, fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), settingsAjuster,
				tools, dataProvider, calibrationManager, firComputer));
	}
}
