/*
 * Settings generator for TFM on multiplexed hardware. configure wraps the incoming data in
 * FullSettingsDataTFMMuxOverwritter sized with the platform mux reception count, runs the parent
 * configuration, and then makes a second pass over the current settings. That pass walks every
 * salvo with one global timeslot counter, so its indices line up with the writer's per-timeslot
 * arrays. For each TFM timeslot it rejects two mapped reception channels sharing a mux entry, then
 * writes the active receive channels and the sum aperture. resetMuxConstraint just forwards to the
 * writer.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public abstract class GenericFwTFMWithMuxSettingsGenerator<SettingsBufferWriter extends IGenericFwTFMWithMuxSettingsBufferWriter, PlatformProperties extends IPlatformProperties> extends GekkoGenericFwTFMSettingsGenerator<SettingsBufferWriter, PlatformProperties> {

	public GenericFwTFMWithMuxSettingsGenerator(PlatformProperties platformProperties,
			IGekkoFwTFMProperties fwProperties, ISettingsAjuster settingsAjuster, IPlatformTools tools, IFwTFMTools fwTools,
			IDataProvider dataProvider, IAcquisitionInformationGenerator acquisitionInformationGenerator,
			SettingsBufferWriter settingsBufferWriter, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
		super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, 
				dataProvider, acquisitionInformationGenerator,
				settingsBufferWriter, calibrationManager, firComputer);
	}

	@Override
	public void configure(IFullSettingsData fullData) {
		// The cast requires fullData to be an IFullSettingsDataGeneric, otherwise it throws
		// ClassCastException. The mux reception count is passed for both size arguments.
		IFullSettingsData data = new FullSettingsDataTFMMuxOverwritter((IFullSettingsDataGeneric) fullData,
				getPlatormProperties().getCountOfMUXPAChannelReceptionMax(),
				getPlatormProperties().getCountOfMUXPAChannelReceptionMax());
		super.configure(data);
		
		// Runs only after super.configure, because it reads back getCurrentSettings and writes on
		// top of what the parent configuration produced.
		this.postConfigure();
	}

	@Override
	protected void resetMuxConstraint(int countOfTotalTimeslots) {
		this.getSetter().resetMuxConstraint(countOfTotalTimeslots);
	}

	private void postConfigure() {
		IFullSettingsDataGeneric data = getCurrentSettings();
		// Set ftp_rx_activ_ch and sum_aperture from reception active channels
		int timeslotIdxGlobal = 0;
		for(ISalvoBase salvoBase : data.getSalvoes()) {
			if(salvoBase instanceof ISalvoTFM) {
				ISalvoTFM salvoTFM = (ISalvoTFM)salvoBase;
				for(int timeSlotIdx = 0 ; timeSlotIdx < salvoTFM.getTimeslotCount() ; timeSlotIdx ++) {
					ITimeslotTFM timeslotTFM = salvoTFM.getTimeslot(timeSlotIdx);

					// Validates the mux layout before any receive channel of this timeslot is
					// written.
					if(!checkMux(salvoTFM, timeslotTFM)) {
						throw new HALSettingsGeneratorDataInvalidException("Bad MUX sum active channel configuration "
								+ "(Try to enable two real channels connected on the same mux entry)!");
					}

					// The aperture always counts this timeslot's own reception channels, even in
					// double bank mode where the channels written come from the previous timeslot.
					int sumAperture = timeslotTFM.getReceptionActiveChannels().size();
					
					if(!salvoTFM.isDoubleBankModeEnabled()) {
						// Each element index is translated through the reception transducer
						// mapping, so the real channel number is written.
						for(int elementIdx : salvoTFM.getTimeslot(timeSlotIdx).getReceptionActiveChannels()) {
							getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotIdxGlobal, salvoTFM.getTransducerReception().getChannelMapping(elementIdx), true);
						}
					}
					else { // Double bank: use the reception channels of the previous timeslot.
						// In double bank mode the first timeslot of a salvo (index 0) has no
						// previous timeslot, so it gets no receive channels written, only its sum
						// aperture.
						if(timeSlotIdx > 0) {		
							ITimeslotTFM previousTimeslot = salvoTFM.getTimeslot(timeSlotIdx - 1);
							for(int channelIdx : previousTimeslot.getReceptionActiveChannels()) {
								getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotIdxGlobal, salvoTFM.getTransducerReception().getChannelMapping(channelIdx), true);
							}
						}
					}
					getSetter().set_dynamicParam_sum_aperture(timeslotIdxGlobal, sumAperture);
					timeslotIdxGlobal ++;
				}
			}
			else {
				// Skip
				timeslotIdxGlobal += salvoBase.getTimeslotCount();
			}
		}
	}

	/**
	 * Folds each mapped reception channel modulo the mux count and tracks the used entries in a
	 * 64-bit mask. With a count of 16, real channels 3 and 19 both fold to entry 3, so the method
	 * returns false.
	 */
	private boolean checkMux(ISalvoTFM salvoTFM, ITimeslotTFM timeslotTFM) {
		long muxChannels = 0;
		for(int channelIdx : timeslotTFM.getReceptionActiveChannels()) {
			int realChannelIdx = salvoTFM.getTransducerReception().getChannelMapping(channelIdx);
			int muxChannelIdx = realChannelIdx % getPlatormProperties().getCountOfMUXPAChannelReceptionMax();
			long muxChannelFlag = (1L << muxChannelIdx);
			if((muxChannels & muxChannelFlag) != 0) {
				// Two real channels connected to the same mux entry !
				return false;
			}
			muxChannels |= muxChannelFlag;
		}
		// A timeslot with no reception channels passes the check.
		return true;
	}

}
