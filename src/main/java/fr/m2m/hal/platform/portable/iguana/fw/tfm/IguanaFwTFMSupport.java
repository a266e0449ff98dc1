/*
 * Builds the firmware support object for TFM firmware by assembling its parts and handing them to
 * FirmwareGenericSupport. The public constructor first loads firmware properties from
 * "fw.properties" and "fw_auto_generated.properties" under fwRoot. It also creates platform tools
 * from the platform's channel maxima, then delegates to the protected constructor. That
 * constructor wraps the properties and tools in IguanaFwTFMTools and builds an
 * IguanaFwTFMSettingsGenerator that reads "groups.csv" and "settings.csv" from the same root. The
 * properties object and the tools instance are shared between the tools wrapper and the settings
 * generator.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.properties.IguanaFwTFMProperties;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.settings.IguanaFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.tools.IguanaFwTFMTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class IguanaFwTFMSupport extends FirmwareGenericSupport {

	/**
	 * Sizes the tools from three maxima read from the platform properties: total, reception and
	 * emission PA channel counts, passed in that order.
	 */
	public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties, final IFIRComputer firComputer) {
		return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
	}


	/**
	 * Loads both property files before returning, so callers receive properties that are already
	 * populated rather than an empty object.
	 */
	public static IGekkoFwTFMProperties createFwProperties(final File fwRoot) {
		final IguanaFwTFMProperties fwProperties = new IguanaFwTFMProperties();
		fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
		return fwProperties;
	}


	public IguanaFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen2 platformProperties, final boolean useEmulation, final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), calibrationManager, firComputer);
	}

	/**
	 * Takes ready-made properties and tools, so a caller can skip the file loading and tool
	 * creation that the public constructor performs.
	 */
	protected IguanaFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen2 platformProperties, final IGekkoFwTFMProperties fwProperties, final IPlatformTools tools, final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
		// The same fwProperties and tools objects go to both the tools wrapper and the settings
		// generator, so both read identical firmware values.
		super(fwRoot, fwProperties, new IguanaFwTFMTools(fwProperties, tools), new IguanaFwTFMSettingsGenerator(platformProperties, fwRoot, fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), settingsAjuster, tools, dataProvider, calibrationManager, firComputer));
	}


}
