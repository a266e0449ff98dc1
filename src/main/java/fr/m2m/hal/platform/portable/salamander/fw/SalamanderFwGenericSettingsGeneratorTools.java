package fr.m2m.hal.platform.portable.salamander.fw;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Pulse voltages of the Salamander settings generators. The PA pulser is fed by a positive and a
 * negative rail (groups 0 and 1), each at half the pulse tension; the conventional pulser by one
 * group.
 */
public class SalamanderFwGenericSettingsGeneratorTools {

	private SalamanderFwGenericSettingsGeneratorTools() {
	}

	/**
	 * All PA transducers share one pulse tension, and all conventional ones another; each rail or
	 * group is linearized by the settings adjuster.
	 */
	public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter,
			final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
		double pvPa = -1.0;
		double pvConv = -1.0;
		if (data.getSalvoes() != null) {
			for (final ISalvoBase salvo : data.getSalvoes()) {
				final ITransducerEmission transducer = salvo.getTransducerEmission();
				if (transducer.isPhasedArray()) {
					if (pvPa == -1.0) {
						pvPa = transducer.getPulseTension();
					} else if (Double.compare(pvPa, transducer.getPulseTension()) != 0) {
						throw new HALSettingsGeneratorDataInvalidException("PA Transducers can not have different pulse tension");
					}
				} else if (pvConv == -1.0) {
					pvConv = transducer.getPulseTension();
				} else if (Double.compare(pvConv, transducer.getPulseTension()) != 0) {
					throw new HALSettingsGeneratorDataInvalidException("All UT Transducers must have the same pulse tension");
				}
			}
		}
		if (pvPa != -1.0) {
			setter.set_staticParam_hv_pulse_voltage_pa(0, (int) Math.round(settingsAjuster.linearizePaHT(0, pvPa / 2.0)));
			setter.set_staticParam_hv_pulse_voltage_pa(1, (int) Math.round(settingsAjuster.linearizePaHT(1, pvPa / 2.0)));
		}
		if (pvConv != -1.0) {
			setter.set_staticParam_hv_pulse_voltage_conv(0, (int) Math.round(settingsAjuster.linearizeConvHT(0, pvConv)));
		}
	}

	/**
	 * ATFM: half the emission tension on each rail, not linearized.
	 */
	public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(final T setter, final IFullSettingsDataATFM data) {
		final double pvPa = data.getTransducerEmission().getPulseTension();
		setter.set_staticParam_hv_pulse_voltage_pa(0, (int) Math.round(pvPa / 2.0));
		setter.set_staticParam_hv_pulse_voltage_pa(1, (int) Math.round(pvPa / 2.0));
	}
}
