/*
 * Generates standard-mode firmware settings for this platform by giving the generic standard
 * generator a 128-channel buffer writer, an acquisition information generator using a V13 frame
 * size, and the groups and settings CSV files. After the inherited configuration finishes, every
 * timeslot's pg_rx_override flag is set from the settings' always-RX option.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;

public class SalamanderFwStandardSettingsGenerator extends
		GekkoGenericFwStandardSettingsGenerator<SalamanderFwStandardSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

	public SalamanderFwStandardSettingsGenerator(IPlatformGenericPropertiesGen1 platformProperties, File fwRoot,
			IGekkoGenericFwStandardProperties fwProperties, File settingsGroupCsv, File settingsCsv,
			ISettingsAjuster settingsAdjuster, IPlatformTools tools, IDataProvider receiverDataProvider,
			ICalibrationManager calibrationManager, IFIRComputer firComputer) {
		super(platformProperties, fwProperties, settingsAdjuster, tools, receiverDataProvider,
				new SalamanderFwStandardAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
				new SalamanderFwStandardSettingsBufferWriter(platformProperties, fwProperties, createBufferMapperSupport(settingsGroupCsv,
						settingsCsv)), calibrationManager, firComputer);
	}

	/**
	 * Pulse voltage setup goes through the platform helper, which receives the buffer writer and
	 * the adjuster.
	 */
	@Override
	protected void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAdjuster) {
		SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAdjuster);
	}

	@Override
	public void configure(IFullSettingsData fullData) {
		// postConfigure runs last, reading the settings back through getCurrentSettings.
		super.configure(fullData);
		postConfigure();
	}

	/**
	 * Forwards the inherited reset hook to the writer, which reallocates its activation masks and
	 * reception delay table.
	 */
	@Override
	protected void resetMuxConstraint(int countOfTotalTimeslots) {
		getSetter().resetMuxConstraint(countOfTotalTimeslots);
	}

	private void postConfigure() {
		IFullSettingsDataGeneric data = getCurrentSettings();
		int tsCount = SettingsGeneratorDataTools.totalTimeslotCount(data);
		// Writes the same flag to each timeslot from 0 up to the total count computed from the
		// settings; with zero timeslots nothing is written.
		for (int timeslotIdx = 0; timeslotIdx < tsCount; timeslotIdx++) {
			getSetter().set_dynamicParam_pg_rx_override(timeslotIdx, data.isAlwaysRxModeEnabled());
		}
	}
}
