/*
 * Wires the generic TFM settings generator for the normal Gekko firmware, mirroring the
 * standard-firmware generator. The constructor builds the TFM acquisition information generator
 * and buffer writer from the given files and properties, then passes them with the TFM tools to
 * the superclass. Pulse voltage setup uses the helper shared with the standard generator, and the
 * mux constraint reset does nothing.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class GekkoNormalFwTFMSettingsGenerator extends GekkoGenericFwTFMSettingsGenerator<GekkoNormalFwTFMSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

	public GekkoNormalFwTFMSettingsGenerator(final IPlatformGenericPropertiesGen1 platformProperties, final File fwRoot, final IGekkoFwTFMProperties fwProperties, final File settingsGroupCsv, final File settingsCsv, final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IFwTFMTools fwTools, final IDataProvider dataProvider, final boolean useHighResolution, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		// This buffer writer takes the mapper support first and the platform properties last, the
		// reverse of the standard writer; createBufferMapperSupport is evaluated inside the
		// super(...) call, so it cannot depend on instance state.
		super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider, new GekkoNormalFwTFMAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools), new GekkoNormalFwTFMSettingsBufferWriter(createBufferMapperSupport(settingsGroupCsv, settingsCsv), fwProperties, platformProperties),
		       fixedCalibrationManager, firComputer);
	}

	@Override
	protected void initializePulseVoltage(final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
		// Same helper and arguments as the standard generator, keeping pulse voltage setup
		// identical for both firmware kinds.
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster);
	}

	@Override
	protected void resetMuxConstraint(final int totalSlot) {
		// nothing to do
	}

}
