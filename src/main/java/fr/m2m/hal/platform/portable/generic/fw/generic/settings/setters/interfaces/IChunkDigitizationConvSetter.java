/*
 * Declares the conventional emission and digitization writes, per channel, group or timeslot as
 * each signature shows.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Conventional emission and digitization: tensions in V, times in µs, widths in ns, frequencies in MHz.
 */
public interface IChunkDigitizationConvSetter
{
    void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage);

    void set_staticParam_gl_sampling_cv(int channelIdx, double samplingFrequency);

    /**
     * The implementation changes only this channel's bit, so the channels of one timeslot can be
     * switched one by one.
     */
    void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

    void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns);

    void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay);

    void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency);

    void set_staticParam_conv_attenuator(int channelIdx, boolean enabled);

    void set_staticParam_conv_enable_vca(boolean enabled);
}
