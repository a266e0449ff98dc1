package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Balancing gain (dB) of a real conventional channel.
 */
public interface IChunkTransducerCalibrationConvSetter
{
    void set_staticParam_cg_gain_channel_conv(int numchannel, double gain);
}
