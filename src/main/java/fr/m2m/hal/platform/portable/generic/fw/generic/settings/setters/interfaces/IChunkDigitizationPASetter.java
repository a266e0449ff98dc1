/*
 * Declares the PA emission and digitization writes; most take a timeslot index, and some also take
 * a channel index.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * PA emission and digitization: tensions in V, times in µs, widths in ns, frequencies in MHz.
 */
public interface IChunkDigitizationPASetter
{
    void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay);

    /**
     * Unlike the conventional side, the pulse width takes no channel: one value per timeslot.
     */
    void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns);

    void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int focus_raw);

    void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency);

    /**
     * This is the only reader here. It returns the stored raw reception delay of a channel,
     * whereas its setter takes a time and a sampling frequency.
     */
    int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx);

    void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive);

    void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency);

    void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency);

    void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints);

    void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf);

    void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives);

    void set_staticParam_sq_time_slot_number(int nbtimeslots);

    void set_staticParam_hv_pulse_voltage_pa(int groupIdx, int voltage);

    void set_staticParam_gl_sampling_pa(double freq);

    void set_staticOrDynamicParam_iir_e(int timeslotIdx, boolean iirEnabled);
}
