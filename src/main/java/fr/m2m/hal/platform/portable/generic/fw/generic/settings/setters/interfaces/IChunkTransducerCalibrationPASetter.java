package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Balancing gain (dB) of a real PA channel.
 */
public interface IChunkTransducerCalibrationPASetter
{
    void set_staticParam_cg_gain_channel_ch(int numchannel, double gain);
}
