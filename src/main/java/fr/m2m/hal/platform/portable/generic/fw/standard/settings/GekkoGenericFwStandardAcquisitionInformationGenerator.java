/*
 * Works out salvo and per-shot processing durations for the standard firmware. It reads each
 * salvo's settings into a HALPPEContext and passes them to HALPPE GEN1_STD functions reached
 * through getHalppe(). The constructor first loads HALPPConfig.ini from the firmware root into
 * that HALPPE and throws HALInternalException if the load fails, so every compute call runs
 * against that configuration. The overridden methods take the settings data and a salvo index,
 * pick the salvo and dispatch on its type to private overloads. Each overload makes one HALPPE
 * call, logs every argument and the result in µs, and returns the result unchanged.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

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
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public abstract class GekkoGenericFwStandardAcquisitionInformationGenerator extends GenericGen1FwGenericAcquisitionInformationGenerator
{
	public GekkoGenericFwStandardAcquisitionInformationGenerator(IPlatformProperties platformProperties, File fwRoot, IHALFirmwareProperties fwProperties, IPlatformTools tools, IFrameSize frameSizeFw)
	{
		// The same IFrameSize is given to the parent for both of its frame-size parameters; the
		// HALPPE configuration load follows, so a failed load aborts construction.
		super(platformProperties, fwRoot, fwProperties, tools, frameSizeFw, frameSizeFw);

		// Init HALPP
		if(!getHalppe().HALPPE_GEN1_STD_LoadConfig(new File(fwRoot, "HALPPConfig.ini").getAbsolutePath()))
			throw new HALInternalException("Fail to load HALPPE configuration !");
	}

	/**
	 * An ISalvo is computed, an ISalvoInvalid gives NaN, and any other type throws
	 * HALUnsupportedOperationException; a null entry also reaches the last branch, where
	 * salvoBase.getClass() throws NullPointerException.
	 */
	@Override
	protected double computeSalvoDurationAtMaxFreq(IFullSettingsDataGeneric data, int salvoIdx)
	{
		ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

		// ISalvo is tested before ISalvoInvalid, so an object implementing both is computed rather
		// than returning NaN.
		if (salvoBase instanceof ISalvo)
		{
			ISalvo salvo = ((ISalvo)salvoBase);
			return computeSalvoDurationAtMaxFreq(salvo);
		}
		else if (salvoBase instanceof ISalvoInvalid)
			return Double.NaN;
		else
			throw new HALUnsupportedOperationException("Type of salvo <" + salvoBase.getClass() + "> not supported");
	}

	/**
	 * Same dispatch as the max-frequency version, but the ISalvo case goes to the HALPPE variant
	 * that also takes the user pulse repetition frequency.
	 */
	@Override
	protected double computeSalvoDurationAtUserFreq(IFullSettingsDataGeneric data, int salvoIdx)
	{
		ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

		if (salvoBase instanceof ISalvo)
		{
			ISalvo salvo = ((ISalvo)salvoBase);
			return computeSalvoDurationAtUserFreq(salvo);
		}
		else if (salvoBase instanceof ISalvoInvalid)
			return Double.NaN;
		else
			throw new HALUnsupportedOperationException("Type of salvo <" + salvoBase.getClass() + "> not supported");
	}

	/**
	 * The HALPPE call takes positional arguments, so the fifteen context fields must stay in
	 * exactly this order, ending with pulse_width and shot_count.
	 */
	private double computeSalvoDurationAtMaxFreq(ISalvo salvo)
	{
		HALPPEContext context = new HALPPEContext(salvo);
		double duration =   getHalppe().HALPPE_GEN1_STD_compute_salvo_total_process_time(
				context.material_time,
				context.water_time,
				context.sampling_frequency,
				context.avg_enabled,
				context.avg_quantity,
				context.conv_enabled,
				context.iir_enabled,
				context.fir_enabled,
				context.envelop_enabled,
				context.tcg_enabled,
				context.main_gate_decimation_factor,
				context.enable_dscan_gate,
				context.dscan_gate_decimation_factor,
				context.pulse_width,
				context.shot_count
				);

		// Built after the call, so the logged value is the one returned: a header line, one
		// tab-indented name=value line per argument, then the result with a µs suffix.
		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_STD_compute_salvo_total_process_time(");
			sb.append(System.lineSeparator()); sb.append("\tmaterial_time=" + context.material_time);
			sb.append(System.lineSeparator()); sb.append("\twater_time=" + context.water_time);
			sb.append(System.lineSeparator()); sb.append("\tsampling_frequency=" + context.sampling_frequency);
			sb.append(System.lineSeparator()); sb.append("\tavg_enabled=" + context.avg_enabled);
			sb.append(System.lineSeparator()); sb.append("\tavg_quantity=" + context.avg_quantity);
			sb.append(System.lineSeparator()); sb.append("\tconv_enabled=" + context.conv_enabled);
			sb.append(System.lineSeparator()); sb.append("\tiir_enabled=" + context.iir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tfir_enabled=" + context.fir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled=" + context.envelop_enabled);
			sb.append(System.lineSeparator()); sb.append("\ttcg_enabled=" + context.tcg_enabled);
			sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate);
			sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tpulse_width=" + context.pulse_width);
			sb.append(System.lineSeparator()); sb.append("\tshot_count=" + context.shot_count);
		sb.append(System.lineSeparator()); sb.append("\t) return " + duration + "µs");
		log(sb.toString());

		return duration;
	}

	/**
	 * The context is rebuilt from the salvo on each call; nothing is cached between the
	 * max-frequency, user-frequency and shot computations.
	 */
	private double computeSalvoDurationAtUserFreq(ISalvo salvo)
	{
		HALPPEContext context = new HALPPEContext(salvo);
		// The same fifteen arguments as the max-frequency call, in the same order, with
		// context.prf_hz appended as the sixteenth.
		double duration =   getHalppe().HALPPE_GEN1_STD_compute_salvo_total_process_time_at_user_prf(
				context.material_time,
				context.water_time,
				context.sampling_frequency,
				context.avg_enabled,
				context.avg_quantity,
				context.conv_enabled,
				context.iir_enabled,
				context.fir_enabled,
				context.envelop_enabled,
				context.tcg_enabled,
				context.main_gate_decimation_factor,
				context.enable_dscan_gate,
				context.dscan_gate_decimation_factor,
				context.pulse_width,
				context.shot_count,
				context.prf_hz
				);

		// Same log layout as the max-frequency path, with one extra line for the user PRF just
		// before the result.
		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_STD_compute_salvo_total_process_time(");
			sb.append(System.lineSeparator()); sb.append("\tmaterial_time=" + context.material_time);
			sb.append(System.lineSeparator()); sb.append("\twater_time=" + context.water_time);
			sb.append(System.lineSeparator()); sb.append("\tsampling_frequency=" + context.sampling_frequency);
			sb.append(System.lineSeparator()); sb.append("\tavg_enabled=" + context.avg_enabled);
			sb.append(System.lineSeparator()); sb.append("\tavg_quantity=" + context.avg_quantity);
			sb.append(System.lineSeparator()); sb.append("\tconv_enabled=" + context.conv_enabled);
			sb.append(System.lineSeparator()); sb.append("\tiir_enabled=" + context.iir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tfir_enabled=" + context.fir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled=" + context.envelop_enabled);
			sb.append(System.lineSeparator()); sb.append("\ttcg_enabled=" + context.tcg_enabled);
			sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate);
			sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tpulse_width=" + context.pulse_width);
			sb.append(System.lineSeparator()); sb.append("\tshot_count=" + context.shot_count);
			sb.append(System.lineSeparator()); sb.append("\tuser_prf_hz=" + context.prf_hz);
		sb.append(System.lineSeparator()); sb.append("\t) return " + duration + "µs");
		log(sb.toString());

		return duration;
	}

	/**
	 * Any value that is not an ISalvo returns 0.0 with no exception, including an ISalvoInvalid
	 * and a null entry, since instanceof is false for null; the salvo durations give NaN or throw
	 * in those cases.
	 */
	@Override
	protected double computeProcessShotDuration(IFullSettingsDataGeneric data, int salvoIdx)
	{
		ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

		if (salvoBase instanceof ISalvo)
		{
			ISalvo salvo = ((ISalvo)salvoBase);
			return computeProcessShotDuration(salvo);
		}
		else
		{
			return 0.0;
		}
	}

	/**
	 * The shot-level HALPPE function takes thirteen arguments; avg_quantity and shot_count from
	 * the context are not passed to it.
	 */
	private double computeProcessShotDuration(ISalvo salvo)
	{
		HALPPEContext context = new HALPPEContext(salvo);
		double duration = getHalppe().HALPPE_GEN1_STD_compute_shot_total_process_time(
				context.material_time,
				context.water_time,
				context.sampling_frequency,
				context.avg_enabled,
				context.conv_enabled,
				context.iir_enabled,
				context.fir_enabled,
				context.envelop_enabled,
				context.tcg_enabled,
				context.main_gate_decimation_factor,
				context.enable_dscan_gate,
				context.dscan_gate_decimation_factor,
				context.pulse_width
				);

		StringBuilder sb = new StringBuilder();
		sb.append("HALPPE_GEN1_STD_compute_shot_total_process_time(");
			sb.append(System.lineSeparator()); sb.append("\tmaterial_time=" + context.material_time);
			sb.append(System.lineSeparator()); sb.append("\twater_time=" + context.water_time);
			sb.append(System.lineSeparator()); sb.append("\tsampling_frequency=" + context.sampling_frequency);
			sb.append(System.lineSeparator()); sb.append("\tavg_enabled=" + context.avg_enabled);
			// avg_quantity is written to the log although it is not an argument of the shot call
			// above.
			sb.append(System.lineSeparator()); sb.append("\tavg_quantity=" + context.avg_quantity);
			sb.append(System.lineSeparator()); sb.append("\tconv_enabled=" + context.conv_enabled);
			sb.append(System.lineSeparator()); sb.append("\tiir_enabled=" + context.iir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tfir_enabled=" + context.fir_enabled);
			sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled=" + context.envelop_enabled);
			sb.append(System.lineSeparator()); sb.append("\ttcg_enabled=" + context.tcg_enabled);
			sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor=" + context.main_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate=" + context.enable_dscan_gate);
			sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor=" + context.dscan_gate_decimation_factor);
			sb.append(System.lineSeparator()); sb.append("\tpulse_width=" + context.pulse_width);
		sb.append(System.lineSeparator()); sb.append("\t) return " + duration + "µs");
		log(sb.toString());

		return duration;
	}
}
