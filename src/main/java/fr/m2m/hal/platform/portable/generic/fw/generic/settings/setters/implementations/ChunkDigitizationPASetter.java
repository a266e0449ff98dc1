/*
 * Converts phased-array timing, pulse, acquisition, PRF, sampling and pulse-voltage settings into
 * raw register values and writes them through the shared buffer mapper. Per-timeslot values go to
 * the given timeslot index, and static ones always go to index 0. Per-channel and per-group
 * register names are built by adding a 1-based suffix to a fixed prefix. The constructor reads the
 * pulse-voltage limits for each group once, and later voltage writes are checked against them.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;

public class ChunkDigitizationPASetter implements IChunkDigitizationPASetter
{
    /**
     * Lowest allowed pulse voltage per group, rounded up to a whole value; indexed by group, so
     * its length is the platform's group count.
     */
    private final int[] min_voltage_pa;
    /**
     * Highest allowed pulse voltage per group, rounded down to a whole value; same indexing as the
     * minimum array.
     */
    private final int[] max_voltage_pa;
    protected final IBufferMapper bufferMapper;
    protected final Tools.EPAType paType;

    public ChunkDigitizationPASetter(IPlatformProperties platformProperties, IBufferMapper bufferMapper, Tools.EPAType paType)
    {
        this.bufferMapper = bufferMapper;
        this.paType = paType;

        //Bornes de tension d'impulsion par groupe
        final int grpCount = platformProperties.getPaPulseTensionGroupCount();

        this.min_voltage_pa = new int[grpCount];
        this.max_voltage_pa = new int[grpCount];
        for(int i=0;i<grpCount;i++)
        {
            // Ceil on the minimum and floor on the maximum keep both integer bounds inside the
            // fractional range. For example, a range of 12.3 to 99.8 gives bounds 13 and 99.
            min_voltage_pa[i]	= (int) Math.ceil(platformProperties.getPaPulseTensionMinPerGroupSettingFw(i));
            max_voltage_pa[i]	= (int) Math.floor(platformProperties.getPaPulseTensionMaxPerGroupSettingFw(i));
        }
    }


    @Override
    public void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive)
    {
        // Sets or clears this channel's bit in the pg_activ_ch bit field; the paType passed to the
        // Tools helper selects the field layout.
        Tools.set_dynamicParam_bitField(bufferMapper, paType, "pg_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    //Loi de retard d'emission par voie (en us)
    @Override
    public void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay)
    {
        // Channel 0 writes pg_start_pulse_ch1. The delay is multiplied by 1000 before
        // bufferMapper.round applies a step of 2.5.
        bufferMapper.setUnsignedValue("pg_start_pulse_ch" + (channelIdx + 1), timeslotIdx, bufferMapper.round(delay * 1000., 2.5));
    }
    @Override
    public void set_dynamicParam_pg_pulse_width_pa(int numtimeslot,double pulsewidth_ns)
    {
        bufferMapper.setUnsignedValue("pg_pulse_width_pa", numtimeslot, bufferMapper.round(pulsewidth_ns, 2.5));
    }

    @Override
    public void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int focus_raw)
    {
        bufferMapper.setUnsignedValue("st_reception_start_focus", timeslotIdx, focus_raw);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency)
    {
        // Adding 0.5 before the int cast rounds non-negative products half up. For example, delay
        // 0.127 at frequency 100 gives 12.7 + 0.5 = 13.2, so 13 is stored.
        bufferMapper.setUnsignedValue("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx, (int) (delay * samplingFrequency + 0.5));
    }

    @Override
    public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx)
    {
        return bufferMapper.getUnsignedParam("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx);
    }


    @Override
    public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive)
    {
        Tools.set_dynamicParam_bitField(bufferMapper, paType, "sum_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    /*
    * Retard de numerisation (en us), converti en nombre de periodes d'echantillonnage
    * */
    @Override
    public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency)
    {
        // The period is truncated to an int before it is used as a divisor. At frequency 50 it is
        // exactly 2, but at 33 the value 3.03 becomes 3. A delay of 1.0 at frequency 50 gives 100
        // / 2 + 0.5 = 50.5, so 50 is stored.
        final int periode_10ns = (int) ((1.0/samplingFrequency) * 100.0);
        final int delayCorrected = (int) (delay * 100. / periode_10ns + 0.5);

        bufferMapper.setUnsignedValue("sq_digit_delay", timeslotIdx, delayCorrected);
    }

    /*
    Retard du pipeline PA (en µs), converti en nombre de periodes d'echantillonnage
     */
    @Override
    public void set_dynamicParam_pa_pipe_delay(int numtimeslot,double time_us, double samplingFrequency)
    {
        // Uses the same conversion as the digitization delay. For example, 0.4 at frequency 25
        // gives a period of 4, and 40 / 4 + 0.5 truncates to 10.
        final int periode_10ns = (int) ((1.0/samplingFrequency) * 100.0);
        final int delayCorrected = (int) (time_us * 100. / periode_10ns + 0.5);

        bufferMapper.setUnsignedValue("pa_pipe_delay", numtimeslot,delayCorrected);
    }

    /*
    Profondeur d'acquisition sur un tir (en points)
     */
    @Override
    public void set_dynamicParam_sq_digit_depth(int numtimeslot,int nbpoints)
    {
        bufferMapper.setUnsignedValue("sq_digit_depth", numtimeslot,nbpoints);
    }
    /*
    Frequence de tir des trames
     */
    @Override
    public void set_dynamicParam_sq_prf_value(int timeslotIdx,double prf)
    {
        // The reciprocal of prf is rounded by bufferMapper.round with a step of 0.01 before it is
        // written.
        double tmp_us = 1.0 / prf;
        bufferMapper.setUnsignedValue("sq_prf_value", timeslotIdx, bufferMapper.round(tmp_us, 0.01));
    }
    /*
    Ouverture sommation digitale
     */
    @Override
    public void set_dynamicParam_sum_aperture(int numtimeslot,int nbvoiesactives)
    {
        // The register holds the active-channel count minus one, so 16 channels store 15. A count
        // of 0 is not decremented, which means 0 and 1 both store 0.
        if(nbvoiesactives > 0)
            nbvoiesactives--;
        bufferMapper.setUnsignedValue("sum_aperture", numtimeslot,nbvoiesactives);
    }
    /*
    Nombre de tranches temporelles
     */
    @Override
    public void set_staticParam_sq_time_slot_number(int nbtimeslots)
    {
        bufferMapper.setUnsignedValue("sq_time_slot_number", 0, nbtimeslots);
    }
    /*
    Valeur en volts de la tension d'alimentation des impulsions
     */
    @Override
    public void set_staticParam_hv_pulse_voltage_pa(int groupIdx, int voltage)
    {
        // Both bounds are inclusive. A value outside them throws before anything is written, so
        // the register keeps its previous value. A groupIdx beyond the group count fails on the
        // array access.
        if(voltage < min_voltage_pa[groupIdx] || voltage > max_voltage_pa[groupIdx])
            throw new HALInvalidValueException("hv_pulse_voltage_pa" + (groupIdx + 1), voltage);
        bufferMapper.setUnsignedValue("hv_pulse_voltage_pa" + (groupIdx + 1), 0, voltage);
    }

    /**
     * Only the number of constants (13) is used, as the upper limit for the sampling coefficient.
     */
    private enum Freq_echantillonnage
    {
        F100MHZ,
        F50MHZ,
        F33MHZ,
        F25MHZ,
        F20MHZ,
        F16MHZ,
        F14MHZ,
        F12MHZ,
        F11MHZ,
        F10MHZ,
        F9MHZ,
        F8MHZ,
        F7MHZ
    }

    private int getSamplingCoeff(double freq)
    {
        // The coefficient is the rounded ratio 100 / freq minus one, clamped to 0..12. For
        // example, when the ratio rounds to 2 at frequency 50, the coefficient is 1, which is the
        // position of F50MHZ. Very high frequencies clamp to 0 and very low ones to 12.
        int coeff = bufferMapper.round(100.0 / freq, 1.0) - 1;
        if(coeff < 0)
            coeff = 0;
        else if(coeff >= Freq_echantillonnage.values().length)
            coeff = Freq_echantillonnage.values().length - 1;
        return coeff;
    }

    @Override
    public void set_staticParam_gl_sampling_pa(double freq)
    {
        bufferMapper.setUnsignedValue("gl_sampling_pa", 0, getSamplingCoeff(freq));
    }

    @Override
    public void set_staticOrDynamicParam_iir_e(int timeslotIdx, boolean iirEnabled)
    {
        // The flag is stored as 1 or 0 at the given timeslot.
        bufferMapper.setUnsignedValue("iir_e", timeslotIdx, iirEnabled ? 1 : 0);
    }
}
