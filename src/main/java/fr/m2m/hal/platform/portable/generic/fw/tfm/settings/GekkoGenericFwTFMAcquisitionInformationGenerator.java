/*
 * Computes how long salvoes and single shots take to process by passing acquisition settings to
 * the HALPPE engine returned by getHalppe(). The constructor loads the engine's configuration file
 * from the firmware root, so every later computation runs against that configuration. Each
 * protected override fetches the salvo at the given index and dispatches on its runtime interface
 * to a private overload. Conventional salvoes (ISalvo) build a HALPPEContext and pass its fields,
 * while TFM salvoes read timeslot count, pixel grid, sampling depth and delays directly. Each
 * overload logs its inputs and the returned duration, suffixed "µs", after the engine call
 * returns.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GenericGen1FwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * Abstract, so concrete subclasses must supply whatever the generic base leaves unimplemented;
 * this layer only adds HALPPE-based duration computation.
 */
public abstract class GekkoGenericFwTFMAcquisitionInformationGenerator
	extends GenericGen1FwGenericAcquisitionInformationGenerator
	{


	// Constructor

	public GekkoGenericFwTFMAcquisitionInformationGenerator(
		IPlatformProperties platformProperties, File fwRoot, IHALFirmwareProperties fwProperties, IPlatformTools tools,
		IFrameSize frameSizeFw, IFrameSize frameSizeSw)
		{
		// Java requires the super call to come first, so the base is fully built before
		// getHalppe() is used below.
		super(platformProperties, fwRoot, fwProperties, tools, frameSizeFw, frameSizeSw);
		// The path is fwRoot plus "HALPPConfig.ini", made absolute. A false return aborts
		// construction with HALInternalException, so an instance cannot exist unless the
		// configuration loaded.
		if (getHalppe().HALPPE_GEN1_TFM_LoadConfig(new File(fwRoot, "HALPPConfig.ini").getAbsolutePath()) == false)
			throw new HALInternalException("Fail to load HALPPE configuration !");
		}


	// Overrided methods

	@Override
	protected double computeSalvoDurationAtMaxFreq(IFullSettingsDataGeneric data, int salvoIdx)
		{
		// salvoIdx must be a valid index into the salvo list. ISalvo is tested first, so an object
		// that implements both ISalvo and ISalvoTFM takes the conventional path.
		ISalvoBase salvo = data.getSalvoes().get(salvoIdx);
		if (salvo instanceof ISalvo)
			return computeSalvoDurationAtMaxFreq((ISalvo) salvo);
		if (salvo instanceof ISalvoTFM)
			return computeSalvoDurationAtMaxFreq((ISalvoTFM) salvo);
		// Invalid salvoes yield NaN instead of a duration, so callers doing arithmetic on the
		// result get NaN propagated.
		if (salvo instanceof ISalvoInvalid)
			return Double.NaN; // nothing to do for Invalid salvo
		// Reached for any other ISalvoBase type. A null list entry fails every instanceof test and
		// then throws NullPointerException at getClass() instead of this exception.
		throw new HALUnsupportedOperationException("Type of salvo <" + salvo.getClass() + "> not supported");
		}

	/**
	 * Same dispatch order and outcomes as the maximum-frequency variant, but routes to the
	 * user-frequency overloads.
	 */
	@Override
	protected double computeSalvoDurationAtUserFreq(IFullSettingsDataGeneric data, int salvoIdx)
		{
		ISalvoBase salvo = data.getSalvoes().get(salvoIdx);
		if (salvo instanceof ISalvo)
			return computeSalvoDurationAtUserFreq((ISalvo) salvo);
		if (salvo instanceof ISalvoTFM)
			return computeSalvoDurationAtUserFreq((ISalvoTFM) salvo);
		if (salvo instanceof ISalvoInvalid)
			return Double.NaN; // nothing to do for Invalid salvo
		throw new HALUnsupportedOperationException("Type of salvo <" + salvo.getClass() + "> not supported");
		}

	/**
	 * The private overloads are chosen at compile time from the cast type, not by the
	 * runtime class.
	 */
	private double computeSalvoDurationAtMaxFreq(ISalvo salvo)
		{
		// compute salvo processing time with HALPPE

		HALPPEContext ctx = new HALPPEContext(salvo);

		// All thirteen arguments come from the context and must stay in the engine's parameter
		// order; avg_quantity is passed here, whereas the shot computation passes conv_enabled
		// instead.
		double duration = getHalppe().HALPPE_GEN1_TFM_compute_salvo_conv_total_process_time(ctx.material_time,
			ctx.water_time, ctx.sampling_frequency, ctx.avg_enabled, ctx.avg_quantity, ctx.iir_enabled, ctx.fir_enabled,
			ctx.envelop_enabled, ctx.tcg_enabled, ctx.main_gate_decimation_factor, ctx.enable_dscan_gate,
			ctx.dscan_gate_decimation_factor, ctx.pulse_width);

		// Builds one multi-line log entry, one parameter per line in the same order as the call
		// arguments.
		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_TFM_compute_salvo_conv_total_process_time(");
		sb.append(System.lineSeparator());
		sb.append("\tmaterial_time=" + ctx.material_time);
		sb.append(System.lineSeparator());
		sb.append("\twater_time=" + ctx.water_time);
		sb.append(System.lineSeparator());
		sb.append("\tsampling_frequency=" + ctx.sampling_frequency);
		sb.append(System.lineSeparator());
		sb.append("\tavg_enabled=" + ctx.avg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tavg_quantity=" + ctx.avg_quantity);
		sb.append(System.lineSeparator());
		sb.append("\tiir_enabled=" + ctx.iir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tfir_enabled=" + ctx.fir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tenvelop_enabled=" + ctx.envelop_enabled);
		sb.append(System.lineSeparator());
		sb.append("\ttcg_enabled=" + ctx.tcg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tmain_gate_decimation_factor=" + ctx.main_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tenable_dscan_gate=" + ctx.enable_dscan_gate);
		sb.append(System.lineSeparator());
		sb.append("\tdscan_gate_decimation_factor=" + ctx.dscan_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tpulse_width=" + ctx.pulse_width);
		sb.append(System.lineSeparator());
		sb.append("\t) return " + duration + "µs");

		// Logged only after the engine returns, so if the call throws, nothing is logged.
		log(sb.toString());

		return duration;
		}

	/**
	 * Identical to the maximum-frequency ISalvo overload except that the context's prf_hz is
	 * appended as the last engine argument.
	 */
	private double computeSalvoDurationAtUserFreq(ISalvo salvo)
		{
		// compute salvo processing time with HALPPE

		HALPPEContext ctx = new HALPPEContext(salvo);

		double duration = getHalppe().HALPPE_GEN1_TFM_compute_salvo_conv_total_process_time_at_user_prf(
			ctx.material_time, ctx.water_time, ctx.sampling_frequency, ctx.avg_enabled, ctx.avg_quantity, ctx.iir_enabled,
			ctx.fir_enabled, ctx.envelop_enabled, ctx.tcg_enabled, ctx.main_gate_decimation_factor, ctx.enable_dscan_gate,
			ctx.dscan_gate_decimation_factor, ctx.pulse_width, ctx.prf_hz);

		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_TFM_compute_salvo_conv_total_process_time(");
		sb.append(System.lineSeparator());
		sb.append("\tmaterial_time=" + ctx.material_time);
		sb.append(System.lineSeparator());
		sb.append("\twater_time=" + ctx.water_time);
		sb.append(System.lineSeparator());
		sb.append("\tsampling_frequency=" + ctx.sampling_frequency);
		sb.append(System.lineSeparator());
		sb.append("\tavg_enabled=" + ctx.avg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tavg_quantity=" + ctx.avg_quantity);
		sb.append(System.lineSeparator());
		sb.append("\tiir_enabled=" + ctx.iir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tfir_enabled=" + ctx.fir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tenvelop_enabled=" + ctx.envelop_enabled);
		sb.append(System.lineSeparator());
		sb.append("\ttcg_enabled=" + ctx.tcg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tmain_gate_decimation_factor=" + ctx.main_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tenable_dscan_gate=" + ctx.enable_dscan_gate);
		sb.append(System.lineSeparator());
		sb.append("\tdscan_gate_decimation_factor=" + ctx.dscan_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tpulse_width=" + ctx.pulse_width);
		sb.append(System.lineSeparator());
		// The extra line records the user PRF that distinguishes this call from the
		// maximum-frequency one.
		sb.append("\tuser_prf_hz=" + ctx.prf_hz);
		sb.append(System.lineSeparator());
		sb.append("\t) return " + duration + "µs");

		log(sb.toString());

		return duration;
		}

	/**
	 * TFM salvoes do not use HALPPEContext; the six engine inputs are read straight from the
	 * salvo.
	 */
	private double computeSalvoDurationAtMaxFreq(ISalvoTFM salvo)
		{
		// compute salvo processing time with HALPPE
		int shot_count = salvo.getTimeslotCount();
		// The pulse width is narrowed to int by the cast before it reaches the engine.
		int pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
		boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		// Total pixels are X times Y, e.g. 64 × 32 = 2048; int multiplication wraps if the product
		// exceeds Integer.MAX_VALUE.
		int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		double material_time = salvo.getSamplingDepth();
		// The effective delay adds the offset to the sampling delay, e.g. 10.0 + 2.5 gives 12.5.
		double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();

		// Unlike the ISalvo path, each parameter goes out as its own log call rather than one
		// joined string.
		log("HALPPE_GEN1_TFM_compute_salvo_tfm_total_process_time(");
		log("shot_count = " + shot_count);
		log("pulse_width = " + pulse_width);
		log("dual_bank_enabled = " + dual_bank_enabled);
		log("pixel_count = " + pixel_count);
		log("material_time = " + material_time);
		log("water_time = " + water_time);

		double res = getHalppe().HALPPE_GEN1_TFM_compute_salvo_tfm_total_process_time(shot_count, pulse_width,
			dual_bank_enabled, pixel_count, material_time, water_time);

		log("\t) return " + res + "µs");

		return res;
		}

	private double computeSalvoDurationAtUserFreq(ISalvoTFM salvo)
		{
		// compute salvo processing time with HALPPE
		int shot_count = salvo.getTimeslotCount();
		int pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
		boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		double material_time = salvo.getSamplingDepth();
		double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();
		// getPRF() is multiplied by 1e6 before use and logged as prf_hz, e.g. 0.002 becomes
		// 2000.0.
		double prf = salvo.getPRF() * 1e6;

		log("HALPPE_GEN1_TFM_compute_salvo_tfm_total_process_time(");
		log("shot_count = " + shot_count);
		log("pulse_width = " + pulse_width);
		log("dual_bank_enabled = " + dual_bank_enabled);
		log("pixel_count = " + pixel_count);
		log("material_time = " + material_time);
		log("water_time = " + water_time);
		log("prf_hz = " + prf);

		// Same six inputs as the maximum-frequency TFM call, with the scaled PRF added as the
		// seventh argument.
		double res = getHalppe().HALPPE_GEN1_TFM_compute_salvo_tfm_total_process_time_at_user_prf(shot_count, pulse_width,
			dual_bank_enabled, pixel_count, material_time, water_time, prf);

		log("\t) return " + res + "µs");

		return res;
		}

	/**
	 * Dispatches like the duration overrides but has no ISalvoInvalid branch and no exception:
	 * invalid, unknown and null entries all fall through to return 0.
	 */
	@Override
	protected double computeProcessShotDuration(IFullSettingsDataGeneric data, int salvoIdx)
		{
		ISalvoBase salvo = data.getSalvoes().get(salvoIdx);
		if (salvo instanceof ISalvo)
			return computeProcessShotDuration((ISalvo) salvo);
		if (salvo instanceof ISalvoTFM)
			return computeProcessShotDuration((ISalvoTFM) salvo);

		return 0;
		}

	private double computeProcessShotDuration(ISalvo salvo)
		{
		// The context supplies the same fields as the salvo computation, except that conv_enabled
		// is passed where the salvo calls pass avg_quantity.
		HALPPEContext ctx = new HALPPEContext(salvo);

		// compute time
		double duration = getHalppe().HALPPE_GEN1_TFM_compute_shot_total_process_time(ctx.material_time, ctx.water_time,
			ctx.sampling_frequency, ctx.avg_enabled, ctx.conv_enabled, ctx.iir_enabled, ctx.fir_enabled, ctx.envelop_enabled,
			ctx.tcg_enabled, ctx.main_gate_decimation_factor, ctx.enable_dscan_gate, ctx.dscan_gate_decimation_factor,
			ctx.pulse_width);

		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_TFM_compute_shot_total_process_time(");
		sb.append(System.lineSeparator());
		sb.append("\tmaterial_time=" + ctx.material_time);
		sb.append(System.lineSeparator());
		sb.append("\twater_time=" + ctx.water_time);
		sb.append(System.lineSeparator());
		sb.append("\tsampling_frequency=" + ctx.sampling_frequency);
		sb.append(System.lineSeparator());
		sb.append("\tavg_enabled=" + ctx.avg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tconv_enabled=" + ctx.conv_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tiir_enabled=" + ctx.iir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tfir_enabled=" + ctx.fir_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tenvelop_enabled=" + ctx.envelop_enabled);
		sb.append(System.lineSeparator());
		sb.append("\ttcg_enabled=" + ctx.tcg_enabled);
		sb.append(System.lineSeparator());
		sb.append("\tmain_gate_decimation_factor=" + ctx.main_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tenable_dscan_gate=" + ctx.enable_dscan_gate);
		sb.append(System.lineSeparator());
		sb.append("\tdscan_gate_decimation_factor=" + ctx.dscan_gate_decimation_factor);
		sb.append(System.lineSeparator());
		sb.append("\tpulse_width=" + ctx.pulse_width);
		sb.append(System.lineSeparator());
		sb.append("\t) return " + duration + "µs");

		log(sb.toString());

		return duration;
		}

	/**
	 * Per-shot TFM time takes no timeslot count, since it covers one shot; the other inputs are
	 * derived exactly as in the salvo overloads.
	 */
	private double computeProcessShotDuration(ISalvoTFM salvo)
		{
		// compute shot processing time with HALPPE
		int pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
		boolean dual_bank_enabled = salvo.isDoubleBankModeEnabled();
		int pixel_count = salvo.getPixelXCount() * salvo.getPixelYCount();
		double material_time = salvo.getSamplingDepth();
		double water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();

		log("HALPPE_GEN1_TFM_compute_shot_tfm_time(");
		log("pulse_width = " + pulse_width);
		log("dual_bank_enabled = " + dual_bank_enabled);
		log("pixel_count = " + pixel_count);
		log("material_time = " + material_time);
		log("water_time = " + water_time);

		// Engine inputs are pulse width, bank mode, pixel count, material time and combined water
		// time, in that order.
		double res = getHalppe().HALPPE_GEN1_TFM_compute_shot_tfm_time(pulse_width, dual_bank_enabled, pixel_count,
			material_time, water_time);

		log("\t) return " + res + "µs");

		return res;
		}
	}
