/*
 * Assembles the firmware support object for the TFM variant of the normal Gekko firmware from a
 * firmware root directory. The static factories load firmware properties from two property files
 * in that directory and build platform tools sized by the platform's channel maxima. A chain of
 * constructors creates these objects once, then builds the firmware tools and a settings generator
 * pointed at groups.csv and settings.csv in the same directory, and hands them to
 * FirmwareGenericSupport. The public constructor passes false for high resolution; only subclasses
 * can pass true.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.tools.GekkoFwTFMTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoNormalFwTFMSupport extends FirmwareGenericSupport {

	/**
	 * Sizes the tools by the platform's maximum PA channel counts in total, for reception and for
	 * emission; useEmulation and firComputer are passed straight through.
	 */
	public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties, final IFIRComputer firComputer) {
		return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
	}

	public static IHALFirmwareProperties createFwProperties(final File fwRoot) {
		// A new properties object is made on each call, so every support instance gets its own,
		// filled by one load call from both files resolved under fwRoot.
		final GekkoFwTFMProperties fwProperties = new GekkoFwTFMProperties();
		fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
		return fwProperties;
	}

	public GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final boolean useEmulation, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		// The cast narrows the declared return type of createFwProperties to the TFM properties
		// interface the private constructors require.
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, (IGekkoFwTFMProperties) createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), false, fixedCalibrationManager, firComputer);
	}

	/**
	 * Lets subclasses choose useHighResolution, which this class only forwards to the settings
	 * generator.
	 */
	protected GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final boolean useEmulation, final boolean useHighResolution, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, (IGekkoFwTFMProperties) createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), useHighResolution, fixedCalibrationManager, firComputer);
	}

	private GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final IGekkoFwTFMProperties fwProperties, final IPlatformTools plateformTools, final boolean useHighResolution, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		// Routing through private constructors lets the properties and platform tools, each
		// created once in the public or protected constructor's arguments, reach several
		// consumers, because Java allows no local variables before this(...) or super(...).
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, fwProperties, plateformTools, new GekkoFwTFMTools(fwProperties, plateformTools), useHighResolution, fixedCalibrationManager, firComputer);
	}

	private GekkoNormalFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final IGekkoFwTFMProperties fwProperties, final IPlatformTools plateformTools, final IFwTFMTools fwTools, final boolean useHighResolution, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		// One fwTools instance goes to both the superclass and the settings generator, and both
		// CSV paths are fixed names under fwRoot.
		super(fwRoot, fwProperties, fwTools, new GekkoNormalFwTFMSettingsGenerator(platformProperties, fwRoot, fwProperties, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"), settingsAjuster, plateformTools, fwTools, dataProvider, useHighResolution, fixedCalibrationManager, firComputer));
	}

}
