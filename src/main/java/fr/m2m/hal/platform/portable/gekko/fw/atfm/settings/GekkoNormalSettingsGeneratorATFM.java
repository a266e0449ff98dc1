/*
 * Gekko ATFM settings generator that builds its buffer writer from the groups and settings CSV
 * files for a 64-channel PA layout. It delegates pulse voltage setup to the shared Gekko helper.
 */
package fr.m2m.hal.platform.portable.gekko.fw.atfm.settings;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.io.File;

/**
 *  Setting Generator for GEKKO-XXX-FW-ATFM
 */
public class GekkoNormalSettingsGeneratorATFM extends GekkoGenericFwATFMSettingsGenerator<GekkoGenericFwATFMSettingsBufferWriter> {

	/**
	 * The buffer writer is created inline, with the same platform and firmware properties that the
	 * base generator receives.
	 */
	public GekkoNormalSettingsGeneratorATFM(IPlatformProperties platformProperties,
			IGenericFwATFMProperties gekkoFWATFMProperties,
			ISettingsAjuster settingsAjuster,
			File fwSettingsGroupsCsv,
			File fwSettingsCsv,
			IPlatformTools tools,
			IDataProvider dataProvider
			) {
		
		super(
				platformProperties,
				gekkoFWATFMProperties,
				settingsAjuster,
				tools,
				dataProvider,
				
				new GekkoGenericFwATFMSettingsBufferWriter(
						platformProperties,
						gekkoFWATFMProperties,
						createBufferMapperSupport(fwSettingsGroupsCsv, fwSettingsCsv),
						Tools.EPAType.PA_64
				));
	}

	/**
	 * Uses the ATFM variant of the shared helper, so every PA group gets the same rounded tension
	 * and the settings adjuster is not used.
	 */
	@Override
	protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataATFM data) {
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data);
	}
}
