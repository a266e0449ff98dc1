/*
 * Writes one static balancing gain per conventional channel at index 0; channel n (from 0) names
 * cg_gain_channel_conv<n + 1>.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;

/**
 * Writes the balancing gain of a real conventional channel in hundredths of dB.
 */
public class ChunkTransducerCalibrationConvSetter implements IChunkTransducerCalibrationConvSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkTransducerCalibrationConvSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_cg_gain_channel_conv(final int numchannel, final double gain)
    {
        // The signed setter keeps negative gains, so balancing can lower a channel as well as
        // raise it.
        bufferMapper.setSignedValue("cg_gain_channel_conv" + (numchannel + 1), 0, bufferMapper.round(gain, 0.01));
    }
}
