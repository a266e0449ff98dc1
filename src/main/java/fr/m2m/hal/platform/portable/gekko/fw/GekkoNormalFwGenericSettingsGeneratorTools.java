/*
 * Fills the high-voltage pulse settings of a firmware settings chunk from acquisition settings
 * data. The generic path walks every salvo. It groups phased-array transducers by connector groups
 * of 16 mapped channels and keeps a single tension for conventional transducers, rejecting any
 * conflicting tensions. It then linearizes each tension through the settings adjuster and writes
 * it through the PA and conventional setters. The ATFM path writes one transducer's tension to all
 * four PA groups without linearization. The class holds only static helpers and cannot be
 * instantiated.
 */
package fr.m2m.hal.platform.portable.gekko.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class GekkoNormalFwGenericSettingsGeneratorTools {
	
	private GekkoNormalFwGenericSettingsGeneratorTools() {
	}
	
	
	/**
	 * Used when one setter handles both PA and conventional parameters; it is passed in both
	 * roles, so both kinds of tension can be written.
	 */
	static public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		initializePulseVoltage(data, setter, setter, settingsAjuster);
	}
	
	/**
	 * PA-only variant: passing null as the conventional setter makes the shared routine skip the
	 * conventional tension.
	 */
	static public <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		initializePulseVoltage(data, setter, null, settingsAjuster);
	}
		
	/**
	 * ATFM variant: takes the data's single emission transducer, rounds its tension (for example
	 * 99.6 becomes 100) and writes it to groups 0 to 3 without calling the settings adjuster.
	 */
	static public <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter, IFullSettingsDataATFM data) {
		
		ITransducerEmission transducer = data.getTransducerEmission();
		
		double pvPA 	= transducer.getPulseTension();
		
		for(int idxGrp=0; idxGrp<4; idxGrp++)
			setter.set_staticParam_hv_pulse_voltage_pa(idxGrp, (int)Math.round(pvPA));
	}
	
	private static void initializePulseVoltage(IFullSettingsDataGeneric data, IChunkDigitizationPASetter setterPA, IChunkDigitizationConvSetter setterConv, ISettingsAjuster settingsAjuster) {

		// -1 marks a PA group or the conventional tension as not yet set; the four slots are PA
		// connector groups 0 to 3.
		double[] pvPa 			= new double[] {-1,-1,-1,-1};
		double pvConv   		= -1;
				
		if (data.getSalvoes() != null)
		{
			for(ISalvoBase salvo : data.getSalvoes()) {
				
				ITransducerEmission transducer = salvo.getTransducerEmission();
				
				if (transducer.isPhasedArray()) {
					// The minimum and maximum mapping over the active channels bound the connector
					// groups the transducer occupies; with no active channels the bounds stay at
					// the extremes, the group range is empty and nothing is recorded.
					int minChannelMapping = Integer.MAX_VALUE;
					int maxChannelMapping = Integer.MIN_VALUE;

					for(int chanel : transducer.getActiveChannels()) {
						int channelMapping = transducer.getChannelMapping(chanel);
						if (channelMapping < minChannelMapping)
							minChannelMapping = channelMapping;
						if (channelMapping > maxChannelMapping)
							maxChannelMapping = channelMapping;
					}
					// Groups are 16 mapped channels wide, so mappings 20 to 40 give groups 1 to 2
					// and the tension is recorded for both; another PA transducer may share a
					// group only if its tension is exactly equal.
					int grpBeg = (minChannelMapping/16);// Get the real connector index
					int grpEnd = (maxChannelMapping/16);

					for(int idxGrp=grpBeg; idxGrp<=grpEnd; idxGrp++)
						if (pvPa[idxGrp]==-1)
							pvPa[idxGrp] = transducer.getPulseTension();
						else if (Double.compare(pvPa[idxGrp], transducer.getPulseTension()) != 0) {
							// Different pulse voltages
							throw new HALSettingsGeneratorDataInvalidException("PA Transducers with different pulse tension connected on the same channel group");
						}
				}
				else {
					// Conventional transducers share one tension across all salvoes; the first one
					// sets it, and any later different value aborts generation.
					if (pvConv==-1)
						pvConv = transducer.getPulseTension();
					else if (Double.compare(pvConv, transducer.getPulseTension()) != 0) {
						// Different pulse voltages
						throw new HALSettingsGeneratorDataInvalidException("All UT Transducers must have the same pulse tension");
					}
				}				
			}
		}
		
		// Only groups that received a tension are written, each linearized for its own group index
		// before rounding.
		for(int idxGrp=0; idxGrp<pvPa.length; idxGrp++) {
			if (pvPa[idxGrp] != -1) {
				double ht = settingsAjuster.linearizePaHT(idxGrp, pvPa[idxGrp]);
				setterPA.set_staticParam_hv_pulse_voltage_pa(idxGrp, (int)Math.round(ht));
			}
		}
			
		// Without a conventional setter (PA-only variant) the conventional tension is not written.
		if (pvConv != -1 && setterConv != null)
		{
			// The conventional tension always goes to conventional group 0.
			int convGrpIdx = 0;
			double pvConvLin = settingsAjuster.linearizeConvHT(convGrpIdx, pvConv);

			setterConv.set_staticParam_hv_pulse_voltage_conv(convGrpIdx, (int)Math.round(pvConvLin));
		}
	}
}
