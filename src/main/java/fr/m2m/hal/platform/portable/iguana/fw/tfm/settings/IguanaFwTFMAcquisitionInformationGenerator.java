/*
 * Computes salvo and per-shot processing durations for acquisition information by dispatching each
 * salvo of the settings data on its runtime type. Conventional ISalvo values are turned into a
 * HALPPEContext, whose fields feed the HALPPE "conv" and "shot" functions. ISalvoTFM values are
 * reduced to shot count, pulse width, bank mode, pixel count and material and water times for the
 * HALPPE "tfm" functions. The constructor loads the HALPPE configuration before any computation
 * can run, and every computation logs its inputs and result only when LogSettings.LOG_HALPPE_INFO
 * is set.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gen2.fw.tfm.settings.frame.Gen2SwTFMFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GenericGen2FwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class IguanaFwTFMAcquisitionInformationGenerator extends GenericGen2FwGenericAcquisitionInformationGenerator {
	public IguanaFwTFMAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final File fwRoot, final IHALFirmwareProperties fwProperties, final IPlatformTools platformTools) {
		// Hands the parent two frame-size calculators, GekkoGenericFwTFMFrameSizeV13 and
		// Gen2SwTFMFrameSize, both built on the same platform tools.
		super(platformProperties, fwRoot, fwProperties, platformTools, new GekkoGenericFwTFMFrameSizeV13(platformTools), new Gen2SwTFMFrameSize(platformTools));

		// The configuration path is the absolute path of "HALPPConfig.ini" under fwRoot. If
		// loading reports false, construction fails with HALInternalException, so no instance
		// exists without a loaded configuration.
		if (!getHalppe().HALPPE_IGU_TFM_LoadConfig(new File(fwRoot, "HALPPConfig.ini").getAbsolutePath()))
		{
			throw new HALInternalException("Fail to load HALPPE configuration !");
		}
	}

	/**
	 * Picks the computation from the salvo's runtime type: ISalvo and ISalvoTFM get a duration,
	 * ISalvoInvalid yields NaN, and any other type throws HALUnsupportedOperationException.
	 */
	@Override
	protected double computeSalvoDurationAtMaxFreq(final IFullSettingsDataGeneric data, final int salvoIdx) {
		final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
		if(salvoBase instanceof ISalvo) {
			final ISalvo salvo = (ISalvo)salvoBase;
			return computeSalvoDurationAtMaxFreq(salvo);
		} else if(salvoBase instanceof ISalvoTFM) {
			final ISalvoTFM salvo = (ISalvoTFM)salvoBase;
			return computeSalvoDurationAtMaxFreq(salvo);
		} else if(salvoBase instanceof ISalvoInvalid) {
			return Double.NaN;
		}
		// A null list entry fails every instanceof test and reaches this line, where
		// salvoBase.getClass() throws NullPointerException instead of the unsupported-operation
		// exception.
		throw new HALUnsupportedOperationException("Type of salvo <" + salvoBase.getClass() + "> not supported");
	}

	/**
	 * Same dispatch as the max-frequency variant, but each branch calls the overload that takes
	 * the user PRF into account.
	 */
	@Override
	protected double computeSalvoDurationAtUserFreq(final IFullSettingsDataGeneric data, final int salvoIdx) {
		final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
		if(salvoBase instanceof ISalvo) {
			final ISalvo salvo = (ISalvo)salvoBase;
			return computeSalvoDurationAtUserFreq(salvo);
		} else if(salvoBase instanceof ISalvoTFM) {
			final ISalvoTFM salvo = (ISalvoTFM)salvoBase;
			return computeSalvoDurationAtUserFreq(salvo);
		} else if(salvoBase instanceof ISalvoInvalid) {
			return Double.NaN;
		}
		throw new HALUnsupportedOperationException("Type of salvo <" + salvoBase.getClass() + "> not supported");
	}

	/**
	 * All thirteen HALPPE arguments come from a HALPPEContext built from the salvo, so the
	 * max-frequency and user-frequency variants see identical inputs apart from prf_hz.
	 */
	private double computeSalvoDurationAtMaxFreq(final ISalvo salvo) {
		final HALPPEContext context = new HALPPEContext(salvo);
		final double duration = getHalppe().HALPPE_IGU_TFM_compute_salvo_conv_total_process_time(context.material_time, context.water_time, context.sampling_frequency, context.avg_enabled, context.avg_quantity, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor, context.enable_dscan_gate, context.dscan_gate_decimation_factor, context.pulse_width);
		// The multi-line message is only built when logging is enabled, so the StringBuilder work
		// is skipped otherwise.
		if(LogSettings.LOG_HALPPE_INFO) {
			final StringBuilder sb = new StringBuilder();
			sb.append("HALPPE_IGU_TFM_compute_salvo_conv_total_process_time(").append(System.lineSeparator());
			sb.append("\tmaterial_time=" + context.material_time).append(System.lineSeparator());
			sb.append("\twater_time=" + context.water_time).append(System.lineSeparator());
			sb.append("\tsampling_frequency=" + context.sampling_frequency).append(System.lineSeparator());
			sb.append("\tavg_enabled=" + context.avg_enabled).append(System.lineSeparator());
			sb.append("\tavg_quantity=" + context.avg_quantity).append(System.lineSeparator());
			sb.append("\tiir_enabled=" + context.iir_enabled).append(System.lineSeparator());
			sb.append("\tfir_enabled=" + context.fir_enabled).append(System.lineSeparator());
			sb.append("\tenvelop_enabled=" + context.envelop_enabled).append(System.lineSeparator());
			sb.append("\ttcg_enabled=" + context.tcg_enabled).append(System.lineSeparator());
			sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate).append(System.lineSeparator());
			sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tpulse_width=" + context.pulse_width).append(System.lineSeparator());
			sb.append("\t) return " + duration + "\u00c2\u00b5s");
			log(sb.toString());
		}
		return duration;
	}

	private double computeSalvoDurationAtUserFreq(final ISalvo salvo) {
		final HALPPEContext context = new HALPPEContext(salvo);
		// Passes the same arguments as the max-frequency call plus context.prf_hz as a trailing
		// parameter.
		final double duration = getHalppe().HALPPE_IGU_TFM_compute_salvo_conv_total_process_time_at_user_prf(context.material_time, context.water_time, context.sampling_frequency, context.avg_enabled, context.avg_quantity, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor, context.enable_dscan_gate, context.dscan_gate_decimation_factor, context.pulse_width, context.prf_hz);
		if(LogSettings.LOG_HALPPE_INFO){
			final StringBuilder sb = new StringBuilder();
			sb.append("HALPPE_IGU_TFM_compute_salvo_conv_total_process_time(").append(System.lineSeparator());
			sb.append("\tmaterial_time=" + context.material_time).append(System.lineSeparator());
			sb.append("\twater_time=" + context.water_time).append(System.lineSeparator());
			sb.append("\tsampling_frequency=" + context.sampling_frequency).append(System.lineSeparator());
			sb.append("\tavg_enabled=" + context.avg_enabled).append(System.lineSeparator());
			sb.append("\tavg_quantity=" + context.avg_quantity).append(System.lineSeparator());
			sb.append("\tiir_enabled=" + context.iir_enabled).append(System.lineSeparator());
			sb.append("\tfir_enabled=" + context.fir_enabled).append(System.lineSeparator());
			sb.append("\tenvelop_enabled=" + context.envelop_enabled).append(System.lineSeparator());
			sb.append("\ttcg_enabled=" + context.tcg_enabled).append(System.lineSeparator());
			sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate).append(System.lineSeparator());
			sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tpulse_width=" + context.pulse_width).append(System.lineSeparator());
			// This is the only logged parameter that the max-frequency log does not contain.
			sb.append("\tuser_prf_hz=" + context.prf_hz).append(System.lineSeparator());
			sb.append("\t) return " + duration + "\u00c2\u00b5s");
			log(sb.toString());
		}
		return duration;
	}


	/**
	 * Duration for a TFM salvo, derived from the timeslot count, the emission pulse width, the
	 * double-bank flag, the pixel grid size and the sampling times.
	 */
	private double computeSalvoDurationAtMaxFreq(final ISalvoTFM salvo) {
		final int shot_count = salvo.getTimeslotCount();
		// The cast truncates toward zero, so a pulse width of 2.7 is passed as 2.
		final int pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
		final boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		// The pixel count is the product of the X and Y counts; for example, a 64 by 32 grid gives
		// 2048.
		final int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		final double material_time = salvo.getSamplingDepth();
		// Water time is the sampling delay plus its offset; for example, a delay of 10.0 and an
		// offset of 1.5 give 11.5.
		final double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();

		final double res = getHalppe().HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time(shot_count, pulse_width, dual_bank_enabled, pixel_count, material_time, water_time);
		if(LogSettings.LOG_HALPPE_INFO){
			// Each value is logged as its own line rather than as one combined message.
			log("HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time(");
			log("shot_count = " + shot_count);
			log("pulse_width = " + pulse_width);
			log("dual_bank_enabled = " + dual_bank_enabled);
			log("pixel_count = " + pixel_count);
			log("material_time = " + material_time);
			log("water_time = " + water_time);
			log("\t) return " + (res) + "\u00b5s");
		}
		return res;
	}
	/**
	 * Same inputs as the max-frequency TFM variant, with the salvo PRF added as the last argument.
	 */
	private double computeSalvoDurationAtUserFreq(final ISalvoTFM salvo) {
		final int shot_count = salvo.getTimeslotCount();
		final int pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
		final boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		final int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		final double material_time = salvo.getSamplingDepth();
		final double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();
		// The PRF is scaled by 1E06 before the call; for example, a getPRF() of 0.005 is passed as
		// 5000.0.
		final double prf = salvo.getPRF() * 1E06;

		final double res = getHalppe().HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time_at_user_prf(shot_count, pulse_width, dual_bank_enabled, pixel_count, material_time, water_time, prf);
		if(LogSettings.LOG_HALPPE_INFO){
			log("HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time(");
			log("shot_count = " + shot_count);
			log("pulse_width = " + pulse_width);
			log("dual_bank_enabled = " + dual_bank_enabled);
			log("pixel_count = " + pixel_count);
			log("material_time = " + material_time);
			log("water_time = " + water_time);
			log("prf = " + prf);
			log("\t) return " + (res) + "\u00b5s");
		}
		return res;
	}

	/**
	 * Unlike the salvo-duration dispatchers, this one returns 0 for every other case, including
	 * ISalvoInvalid, unknown types and a null entry, and never throws.
	 */
	@Override
	protected double computeProcessShotDuration(final IFullSettingsDataGeneric data, final int salvoIdx) {
		final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
		if(salvoBase instanceof ISalvo) {
			final ISalvo salvo = (ISalvo)salvoBase;

			return computeProcessShotDuration(salvo);
		} else if(salvoBase instanceof ISalvoTFM) {
			final ISalvoTFM salvo = (ISalvoTFM)salvoBase;

			return computeProcessShotDuration(salvo);
		} else {
			return 0;
		}
	}


	/**
	 * Unlike the salvo-level conventional call, this one passes context.conv_enabled in the slot
	 * after avg_enabled, and it passes no averaging quantity.
	 */
	private double computeProcessShotDuration(final ISalvo salvo) {
		final HALPPEContext context = new HALPPEContext(salvo);
		final double duration = getHalppe().HALPPE_IGU_TFM_compute_shot_total_process_time(context.material_time, context.water_time, context.sampling_frequency, context.avg_enabled, context.conv_enabled, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor, context.enable_dscan_gate, context.dscan_gate_decimation_factor, context.pulse_width);
		if(LogSettings.LOG_HALPPE_INFO) {
			final StringBuilder sb = new StringBuilder();
			sb.append("HALPPE_IGU_TFM_compute_shot_total_process_time(").append(System.lineSeparator());
			sb.append("\tmaterial_time=" + context.material_time).append(System.lineSeparator());
			sb.append("\twater_time=" + context.water_time).append(System.lineSeparator());
			sb.append("\tsampling_frequency=" + context.sampling_frequency).append(System.lineSeparator());
			sb.append("\tavg_enabled=" + context.avg_enabled).append(System.lineSeparator());
			sb.append("\tconv_enabled=" + context.conv_enabled).append(System.lineSeparator());
			sb.append("\tiir_enabled=" + context.iir_enabled).append(System.lineSeparator());
			sb.append("\tfir_enabled=" + context.fir_enabled).append(System.lineSeparator());
			sb.append("\tenvelop_enabled=" + context.envelop_enabled).append(System.lineSeparator());
			sb.append("\ttcg_enabled=" + context.tcg_enabled).append(System.lineSeparator());
			sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate).append(System.lineSeparator());
			sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor).append(System.lineSeparator());
			sb.append("\tpulse_width=" + context.pulse_width).append(System.lineSeparator());
			sb.append("\t) return " + duration + "\u00c2\u00b5s");
			log(sb.toString());
		}
		return duration;
	}

	/**
	 * Per-shot TFM time uses no timeslot count, because it describes a single shot rather than the
	 * whole salvo.
	 */
	private double computeProcessShotDuration(final ISalvoTFM salvo) {
		// The same truncating cast and the same pixel and water-time derivations as the
		// salvo-level TFM methods keep the shot and salvo figures based on matching inputs.
		final int pulse_width = (int) (salvo.getTransducerEmission().getPulseWidth());
		final boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		final int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		final double material_time = salvo.getSamplingDepth();
		final double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();

		final double res = getHalppe().HALPPE_IGU_TFM_compute_shot_tfm_time(pulse_width, dual_bank_enabled, pixel_count, material_time, water_time);
		if(LogSettings.LOG_HALPPE_INFO){
			log("HALPPE_IGU_TFM_compute_shot_tfm_time(");
			log("pulse_width = " + pulse_width);
			log("dual_bank_enabled = " + dual_bank_enabled);
			log("pixel_count = " + pixel_count);
			log("material_time = " + material_time);
			log("water_time = " + water_time);
			log("\t) return " + (res) + "\u00c2\u00b5s");
		}
		return res;
	}
}
