/*
 * Writes one static balancing gain per PA channel at index 0; channel n (from 0) names
 * cg_gain_channel_ch<n + 1>.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;

/**
 * Writes the balancing gain of a real PA channel in hundredths of dB.
 */
public class ChunkTransducerCalibrationPASetter implements IChunkTransducerCalibrationPASetter
{
    private final IBufferMapper bufferMapper;

    public ChunkTransducerCalibrationPASetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_cg_gain_channel_ch(final int numchannel, final double gain)
    {
        // The gain is rounded with step 0.01 and written signed, so a negative gain such as -1.5
        // dB keeps its sign.
        bufferMapper.setSignedValue("cg_gain_channel_ch" + (numchannel + 1), 0, bufferMapper.round(gain, 0.01));
    }
}
