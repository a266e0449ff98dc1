/*
 * Checks the pulse tension across all salvoes and writes it to the firmware settings, with
 * phased-array and conventional transducers handled separately. Each group must share a single
 * tension, or generation fails. The PA value is turned by the settings adjuster into two values,
 * one per PA index, while the conventional value goes only to group 0. The two public entry points
 * differ only in whether a conventional setter is passed to the shared private routine.
 */
package fr.m2m.hal.platform.portable.mantis.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class MantisFwGenericSettingsGeneratorTools {

	/**
	 * Only static helpers live here, so no instance is ever created.
	 */
	private MantisFwGenericSettingsGeneratorTools() {
	}


	/**
	 * T must implement both setter interfaces, so one object receives both the PA and the
	 * conventional tension.
	 */
	public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		initializePulseVoltage(data, setter, setter, settingsAjuster);
	}


	/**
	 * Conventional transducers are still checked for a shared tension here, even though their
	 * value is never written.
	 */
	public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
		initializePulseVoltage(data, setter, null, settingsAjuster);
	}


	private static void initializePulseVoltage(IFullSettingsDataGeneric data,
		IChunkDigitizationPASetter setterPA,
		IChunkDigitizationConvSetter setterConv,
		ISettingsAjuster settingsAjuster) {

		// -1.0 marks a tension not yet seen. It stays that way when there are no salvoes, or no
		// transducer of that kind, and then nothing is written for that kind.
		double pvPa = -1.0;
		double pvConv = -1.0;
		if (data.getSalvoes() != null) {

			for (ISalvoBase salvo : data.getSalvoes()) {
				ITransducerEmission transducer = salvo.getTransducerEmission();
				if (transducer.isPhasedArray()) {
					// The first transducer of a kind fixes the tension and each later one must
					// match it exactly. For example, PA tensions 100, 100 and 90 throw on the
					// third salvo.
					if (pvPa == -1.0) {
						pvPa = transducer.getPulseTension();
					} else if (Double.compare(pvPa, transducer.getPulseTension()) != 0) {
						throw new HALSettingsGeneratorDataInvalidException("PA Transducers can not have different pulse tension");
					}
				} else {
					if (pvConv == -1.0) {
						pvConv = transducer.getPulseTension();
					} else if (Double.compare(pvConv, transducer.getPulseTension()) != 0) {
						throw new HALSettingsGeneratorDataInvalidException("All UT Transducers must have the same pulse tension");
					}
				}
			}
		}

		if (pvPa != -1.0) {
			// The same tension is linearized twice, once for PA index 0 and once for index 1.
			// Math.round then rounds half up, so 49.5 is written as 50.
			double htNegative1 = settingsAjuster.linearizePaHT(0, pvPa);
			double htNegative2 = settingsAjuster.linearizePaHT(1, pvPa);
			setterPA.set_staticParam_hv_pulse_voltage_pa(0, (int)Math.round(htNegative1));
			setterPA.set_staticParam_hv_pulse_voltage_pa(1, (int)Math.round(htNegative2));
		}
		// setterConv is null when called through initializePulseVoltagePAOnly: the conventional
		// tension is then not written.
		if (pvConv != -1.0 && setterConv != null) {
			// Only conventional group 0 is linearized and written.
			int convGrpIdx = 0;
			double pvConvLin = settingsAjuster.linearizeConvHT(0, pvConv);
			setterConv.set_staticParam_hv_pulse_voltage_conv(convGrpIdx, (int)Math.round(pvConvLin));
		}
	}
}
