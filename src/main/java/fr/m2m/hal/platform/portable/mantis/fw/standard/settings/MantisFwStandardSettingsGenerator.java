/*
 * Generates Mantis standard-firmware settings on top of the generic generator, using the Mantis
 * acquisition information generator and buffer writer. Before delegating, configure rejects
 * salvoes that mix PA and conventional transducers. When a conventional salvo maps emission and
 * reception to different real channels, it wraps the data in a Mantis overwriter. After the
 * generic configuration, it writes the receive-override and conventional E/R switch flags. It then
 * checks that no PA timeslot enables two real channels on the same mux entry.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter.MantisFwStandardDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Set;

public class MantisFwStandardSettingsGenerator extends GekkoGenericFwStandardSettingsGenerator<MantisFwStandardSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

	public MantisFwStandardSettingsGenerator(IPlatformGenericPropertiesGen1 platformProperties, File fwRoot, IGekkoGenericFwStandardProperties fwProperties, File settingsGroupCsv, File settingsCsv, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
		super(platformProperties,
                fwProperties,
				settingsAjuster,
                tools,
                dataProvider,
				new MantisFwStandardAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
				new MantisFwStandardSettingsBufferWriter(platformProperties, fwProperties, createBufferMapperSupport(settingsGroupCsv, settingsCsv)),
				calibrationManager,
				firComputer);
	}

	@Override
	protected void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		// The Mantis buffer writer implements both setter interfaces, so PA and conventional
		// tensions are both written.
		MantisFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster);
	}

	@Override
	public void configure(IFullSettingsData fullData) {

		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)fullData;
		boolean convERSeparated = false;
		boolean salvoConvPresent = false;

		if (data.getSalvoes() != null) {

			for (ISalvoBase salvoBase : data.getSalvoes()) {
				// Emission and reception must both be phased-array or both conventional.
				if (salvoBase.getTransducerEmission().isPhasedArray() != salvoBase.getTransducerReception().isPhasedArray()) {
                    throw new HALSettingsGeneratorDataInvalidException("A salvo can not use one PA and one Conv transducer !");
                }
				if (!salvoBase.getTransducerEmission().isPhasedArray()) {
					salvoConvPresent = true;
					// Only the first active channel of each transducer is compared. An empty
					// active set makes next() throw NoSuchElementException.
					int activeChannelEmission = salvoBase.getTransducerEmission().getActiveChannels().iterator().next();
					int activeChannelReception = salvoBase.getTransducerReception().getActiveChannels().iterator().next();
					// The flag is reassigned for every conventional salvo, so the last
					// conventional salvo decides its final value.
					convERSeparated = (salvoBase.getTransducerEmission().getChannelMapping(activeChannelEmission) !=
						salvoBase.getTransducerReception().getChannelMapping(activeChannelReception));
				}
			}

			if (salvoConvPresent && convERSeparated) {
				data = new MantisFwStandardDataGenericOverwritter(data);
			}
		}

		// Whatever data results, wrapped or not, goes to the generic configuration. The switch
		// flags and the mux check come afterwards.
		super.configure(data);
		postConfigure(convERSeparated, salvoConvPresent);
	}

	@Override
	protected void resetMuxConstraint(int countOfTotalTimeslots) {
		// Passes the timeslot count to the writer so its mux tracking arrays are sized for every
		// timeslot.
		getSetter().resetMuxConstraint(countOfTotalTimeslots);
	}

	private void postConfigure(boolean convERSeparated, boolean salvoConvPresent) {
        // The settings are read back through getCurrentSettings after super.configure, rather than
        // from the local data.
        IFullSettingsDataGeneric data = getCurrentSettings();

        getSetter().set_staticParam_pg_rx_override(data.isAlwaysRxModeEnabled());
        // Without a conventional salvo, conv_er_switch is left unwritten.
        if (salvoConvPresent) {
            getSetter().set_staticParam_conv_er_switch(convERSeparated);
        }

        if (data.getSalvoes() != null) {
            for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++) {
                ISalvoBase aSalvo = data.getSalvoes().get(salvoIdx);

                for (int timeslotIdx = 0; timeslotIdx < aSalvo.getTimeslotCount(); timeslotIdx++) {
                    ITimeslotBase timeslot = aSalvo.getTimeslot(timeslotIdx);

                    // Only PA salvoes are checked, and each timeslot starts with an empty mask.
                    if (aSalvo.getTransducerEmission().isPhasedArray()) {
                        int muxChannels = 0;
                        for (int channelIdx : timeslot.getReceptionActiveChannels()) {
                            int realChannelIdx = aSalvo.getTransducerReception().getChannelMapping(channelIdx);
                            // Logical channels are first mapped to real ones and then folded mod
                            // 16. For example, channels mapped to real channels 2 and 18 both use
                            // entry 2, which throws.
                            int muxChannelIdx = realChannelIdx % 16;
                            int muxChannelFlag = (1 << muxChannelIdx);
                            if ((muxChannels & muxChannelFlag) != 0) {
                                throw new HALSettingsGeneratorDataInvalidException("Bad MUX sum active channel configuration (Try to enable two real channels connected on the same mux entry) !");
                            }
                            muxChannels |= muxChannelFlag;
                        }
                    }
                }
            }
        }
    }
}
