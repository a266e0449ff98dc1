/*
 * Generates ATFM firmware settings for this platform by plugging a 128-channel buffer writer,
 * built from the groups and settings CSV files, into the generic ATFM generator. configure sizes
 * the writer's per-timeslot mux state from the emission's active channel count before delegating
 * the rest to the parent.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm.settings;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.io.File;

public class SalamanderSettingsGeneratorATFM extends GekkoGenericFwATFMSettingsGenerator<SalamanderFwATFMSettingsBufferWriter> {

	public SalamanderSettingsGeneratorATFM(IPlatformProperties platformProperties, IGenericFwATFMProperties gekkoFWATFMProperties,
			ISettingsAjuster settingsAdjuster, File fwGeneratorCsvGroupsFile, File fwGeneratorCsvSettingsFile, IPlatformTools tools,
			IDataProvider receiverDataProvider) {
		super(platformProperties, gekkoFWATFMProperties, settingsAdjuster, tools, receiverDataProvider, new SalamanderFwATFMSettingsBufferWriter(
				platformProperties, gekkoFWATFMProperties, createBufferMapperSupport(fwGeneratorCsvGroupsFile, fwGeneratorCsvSettingsFile)));
	}

	/**
	 * Uses the PA-only pulse voltage setup instead of the inherited one.
	 */
	@Override
	protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataATFM data) {
		SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data);
	}

	@Override
	public void configure(IFullSettingsData fullData) {
		// The cast throws ClassCastException if configure receives settings data that is not ATFM.
		IFullSettingsDataATFM data = (IFullSettingsDataATFM) fullData;

		int totalTimeslotCount = data.getTransducerEmission().getActiveChannels().size();
		// Reset comes before delegating, so any channel activation written during this
		// configuration indexes a fresh array with one entry per active emission channel.
		getSetter().resetMuxConstraint(totalTimeslotCount);

		super.configure(data);
	}

}
