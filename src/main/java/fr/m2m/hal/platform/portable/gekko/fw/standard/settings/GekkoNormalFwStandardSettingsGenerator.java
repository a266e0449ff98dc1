/*
 * Wires the generic standard-firmware settings generator for the normal Gekko firmware. The
 * constructor builds the acquisition information generator and the settings buffer writer itself,
 * so callers only supply files, properties and collaborators. Pulse voltage setup is handed to a
 * helper shared with the TFM generator, and the mux constraint reset does nothing.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class GekkoNormalFwStandardSettingsGenerator extends GekkoGenericFwStandardSettingsGenerator<GekkoNormalFwStandardSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

	public GekkoNormalFwStandardSettingsGenerator(final IPlatformGenericPropertiesGen1 platformProperties, final File fwRoot, final IGekkoGenericFwStandardProperties fwProperties, final File settingsGroupCsv, final File settingsCsv, final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IDataProvider dataProvider, final ICalibrationManager fixedCalibrationManager, final IFIRComputer firComputer) {
		// Both collaborators are created inside the super(...) arguments, so
		// createBufferMapperSupport cannot rely on instance state and is evaluated before the
		// superclass constructor body runs; the same platformProperties, fwProperties and tools go
		// to the superclass and to each collaborator.
		super(platformProperties, fwProperties, settingsAjuster, tools, dataProvider, new GekkoNormalFwStandardAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
		       new GekkoNormalFwStandardSettingsBufferWriter(platformProperties, fwProperties, createBufferMapperSupport(settingsGroupCsv, settingsCsv)), fixedCalibrationManager, firComputer);
	}

	@Override
	protected void initializePulseVoltage(final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
		// Calls the same helper with the same arguments as the TFM generator, so pulse voltage
		// handling stays identical for both firmware kinds.
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster);
	}

	@Override
	protected void resetMuxConstraint(final int totalSlot) {
		// nothing to do
	}

}
