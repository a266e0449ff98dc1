/*
 * Supplies salvo and shot processing durations to the generic acquisition-information generator by
 * calling the HALPPE IGU_STD routines. The constructor loads the HALPPE configuration from the
 * firmware root as soon as the base class is built, and every later duration call relies on that
 * loaded configuration. Each protected override fetches the salvo by index and branches on its
 * concrete type. For a valid salvo it builds a fresh HALPPEContext and passes its fields
 * positionally to the matching HALPPE routine. Invalid salvoes give NaN for salvo durations but 0
 * for shot duration, and when LogSettings.LOG_HALPPE_INFO is set each computation logs its inputs
 * and its result in microseconds.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GenericGen2FwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardFrameSizeV13;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * <b>Iguana Firmware Standard Acquisition Information Generator.</b>
 * <p>
 * Computes salvo and shot durations through HALPPE.
 */
public class IguanaFwStandardAcquisitionInformationGenerator extends GenericGen2FwGenericAcquisitionInformationGenerator {

    public IguanaFwStandardAcquisitionInformationGenerator(final IPlatformProperties platformProperties,
            final File fwRoot,
            final IHALFirmwareProperties fwProperties,
            final IPlatformTools tools) {
        // Two separate frame-size helpers of the same class are built on the same tools instance,
        // one for each frame-size argument of the base constructor.
        super(platformProperties, fwRoot, fwProperties, tools, new GekkoGenericFwStandardFrameSizeV13(tools), new GekkoGenericFwStandardFrameSizeV13(tools));
        // The configuration is loaded eagerly with an absolute path to HALPPConfig.ini, so a
        // missing or unreadable file makes construction fail with HALInternalException instead of
        // failing at the first duration request.
        final boolean ok = getHalppe().HALPPE_IGU_STD_LoadConfig(new File(fwRoot, "HALPPConfig.ini").getAbsolutePath());
        if(!ok) { throw new HALInternalException("Fail to load HALPPE configuration !"); } 
    }

    @Override
    protected double computeSalvoDurationAtMaxFreq(final IFullSettingsDataGeneric data, final int salvoIdx) {
        // A null entry fails both instanceof tests and reaches the else branch, where
        // salvoBase.getClass() throws NullPointerException before the unsupported-type exception
        // can be built.
        final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
        if (salvoBase instanceof ISalvo) {
            final ISalvo salvo = (ISalvo)salvoBase;
            return computeSalvoDurationAtMaxFreq(salvo);
        } else if (salvoBase instanceof ISalvoInvalid) {
            // NaN propagates through any arithmetic the caller performs, unlike the 0 that
            // computeProcessShotDuration returns for the same invalid salvo.
            return Double.NaN;
        } else {
            throw new HALUnsupportedOperationException("Type of salvo <"+salvoBase.getClass()+"> not supported");
        }
    }
    
    @Override
    protected double computeSalvoDurationAtUserFreq(final IFullSettingsDataGeneric data, final int salvoIdx) {
        // Uses the same type dispatch as the max-frequency override; only the private overload it
        // calls differs, and that overload also passes the user PRF.
        final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
        if (salvoBase instanceof ISalvo) {
            final ISalvo salvo = (ISalvo)salvoBase;
            return computeSalvoDurationAtUserFreq(salvo);
        } else if (salvoBase instanceof ISalvoInvalid) {
            return Double.NaN;
        } else {
            throw new HALUnsupportedOperationException("Type of salvo <"+salvoBase.getClass()+"> not supported");
        }
    }

    /**
     * @param salvo
     * @return salvo duration from pulse to end of process at max prf
     */
    private double computeSalvoDurationAtMaxFreq(final ISalvo salvo) {
        // The context is rebuilt from the salvo on every call. Its fields are passed positionally,
        // so their order must match the HALPPE signature exactly, and swapping two doubles or two
        // booleans would still compile but give wrong durations.
        final HALPPEContext context = new HALPPEContext(salvo);
        final double duration = getHalppe().HALPPE_IGU_STD_compute_salvo_total_process_time(
            context.material_time, context.water_time, context.sampling_frequency,
            context.avg_enabled, context.avg_quantity,
            context.conv_enabled, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor,
            context.enable_dscan_gate, context.dscan_gate_decimation_factor,
            context.pulse_width, context.shot_count);
        // The flag is read on every call, so the string building costs nothing when HALPPE logging
        // is off.
        if(LogSettings.LOG_HALPPE_INFO) {
        final StringBuilder sb = new StringBuilder();
        sb.append("HALPPE_IGU_STD_compute_salvo_total_process_time(");
        sb.append(System.lineSeparator()); sb.append("\tmaterial_time="+context.material_time);
        sb.append(System.lineSeparator()); sb.append("\twater_time="+context.water_time);
        sb.append(System.lineSeparator()); sb.append("\tsampling_frequency="+context.sampling_frequency);
        sb.append(System.lineSeparator()); sb.append("\tavg_enabled="+context.avg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tavg_quantity="+context.avg_quantity);
        sb.append(System.lineSeparator()); sb.append("\tconv_enabled="+context.conv_enabled);
        sb.append(System.lineSeparator()); sb.append("\tiir_enabled="+context.iir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tfir_enabled="+context.fir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled="+context.envelop_enabled);
        sb.append(System.lineSeparator()); sb.append("\ttcg_enabled="+context.tcg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor="+context.main_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate="+context.enable_dscan_gate);
        sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor="+context.dscan_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tpulse_width="+context.pulse_width);
        sb.append(System.lineSeparator()); sb.append("\tshot_count="+context.shot_count);
        sb.append(System.lineSeparator()); sb.append("\t) return "+duration+"µs");
        log(sb.toString());
        }
        return duration;
    }

    /**
     * @param salvo
     * @return salvo duration from pulse to end of process at current user defined prf
     */
    private double computeSalvoDurationAtUserFreq(final ISalvo salvo) {
        final HALPPEContext context = new HALPPEContext(salvo);
        // Takes the same arguments in the same order as the max-frequency call, plus
        // context.prf_hz at the end, so the duration follows the user-defined PRF rather than the
        // maximum.
        final double duration = getHalppe().HALPPE_IGU_STD_compute_salvo_total_process_time_at_user_prf(
            context.material_time, context.water_time, context.sampling_frequency,
            context.avg_enabled, context.avg_quantity,
            context.conv_enabled, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor,
            context.enable_dscan_gate, context.dscan_gate_decimation_factor,
            context.pulse_width, context.shot_count,
            context.prf_hz);
        if(LogSettings.LOG_HALPPE_INFO) {
        final StringBuilder sb = new StringBuilder();
        sb.append("HALPPE_IGU_STD_compute_salvo_total_process_time(");
        sb.append(System.lineSeparator()); sb.append("\tmaterial_time="+context.material_time);
        sb.append(System.lineSeparator()); sb.append("\twater_time="+context.water_time);
        sb.append(System.lineSeparator()); sb.append("\tsampling_frequency="+context.sampling_frequency);
        sb.append(System.lineSeparator()); sb.append("\tavg_enabled="+context.avg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tavg_quantity="+context.avg_quantity);
        sb.append(System.lineSeparator()); sb.append("\tconv_enabled="+context.conv_enabled);
        sb.append(System.lineSeparator()); sb.append("\tiir_enabled="+context.iir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tfir_enabled="+context.fir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled="+context.envelop_enabled);
        sb.append(System.lineSeparator()); sb.append("\ttcg_enabled="+context.tcg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor="+context.main_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate="+context.enable_dscan_gate);
        sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor="+context.dscan_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tpulse_width="+context.pulse_width);
        sb.append(System.lineSeparator()); sb.append("\tshot_count="+context.shot_count);
        // The PRF is logged last, matching the extra last argument of the call above.
        sb.append(System.lineSeparator()); sb.append("\tprf_user_hz="+context.prf_hz);
        sb.append(System.lineSeparator()); sb.append("\t) return "+duration+"µs");
        log(sb.toString());
        }
        return duration;
    }

    /**
     * @param data settings data
     * @param salvoIdx index of the salvo
     * @return process duration of one shot of the salvo, 0 for an invalid salvo
     */
    @Override
    protected double computeProcessShotDuration(final IFullSettingsDataGeneric data, final int salvoIdx) {
        // Any entry that is not an ISalvo returns 0, including a null entry because instanceof is
        // false for null. The salvo-duration overrides throw for unknown types instead.
        final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);
        if (salvoBase instanceof ISalvo) {
            final ISalvo salvo = (ISalvo)salvoBase;
            return computeProcessShotDuration(salvo);
        } else {
            /* no process on invalid salvo */
            return 0.;
        }
    }

    private double computeProcessShotDuration(final ISalvo salvo) {
        final HALPPEContext context = new HALPPEContext(salvo);
        // The per-shot routine receives neither avg_quantity nor shot_count nor a PRF, so it gives
        // the processing time of a single shot independent of how many shots the salvo has.
        final double duration = getHalppe().HALPPE_IGU_STD_compute_shot_total_process_time(
            context.material_time, context.water_time, context.sampling_frequency,
            context.avg_enabled,
            context.conv_enabled, context.iir_enabled, context.fir_enabled, context.envelop_enabled, context.tcg_enabled, context.main_gate_decimation_factor,
            context.enable_dscan_gate, context.dscan_gate_decimation_factor,
            context.pulse_width);
        if(LogSettings.LOG_HALPPE_INFO) {
        final StringBuilder sb = new StringBuilder();
        sb.append("HALPPE_IGU_STD_compute_shot_total_process_time(");
        sb.append(System.lineSeparator()); sb.append("\tmaterial_time="+context.material_time);
        sb.append(System.lineSeparator()); sb.append("\twater_time="+context.water_time);
        sb.append(System.lineSeparator()); sb.append("\tsampling_frequency="+context.sampling_frequency);
        sb.append(System.lineSeparator()); sb.append("\tavg_enabled="+context.avg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tavg_quantity="+context.avg_quantity);
        sb.append(System.lineSeparator()); sb.append("\tconv_enabled="+context.conv_enabled);
        sb.append(System.lineSeparator()); sb.append("\tiir_enabled="+context.iir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tfir_enabled="+context.fir_enabled);
        sb.append(System.lineSeparator()); sb.append("\tenvelop_enabled="+context.envelop_enabled);
        sb.append(System.lineSeparator()); sb.append("\ttcg_enabled="+context.tcg_enabled);
        sb.append(System.lineSeparator()); sb.append("\tmain_gate_decimation_factor="+context.main_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tenable_dscan_gate="+context.enable_dscan_gate);
        sb.append(System.lineSeparator()); sb.append("\tdscan_gate_decimation_factor="+context.dscan_gate_decimation_factor);
        sb.append(System.lineSeparator()); sb.append("\tpulse_width="+context.pulse_width);
        sb.append(System.lineSeparator()); sb.append("\t) return "+duration+"µs");
        log(sb.toString());
        }
        return duration;
    }
}
