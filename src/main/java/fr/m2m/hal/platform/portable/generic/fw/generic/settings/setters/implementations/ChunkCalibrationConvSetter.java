/*
 * Counts and writes the per-channel conventional gain tables by building field names, so a table's
 * length comes from the mapping.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Writes the conventional gain linearization tables: value idx of table group under
 * conv_gain_value<group + 1>_<idx>.
 */
public class ChunkCalibrationConvSetter implements IChunkCalibrationConvSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkCalibrationConvSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public int count_staticParam_conv_gain_values(final int numchannel)
    {
        // The regex needs an underscore and digits right after the channel number. Channel 0
        // counts conv_gain_value1_0, conv_gain_value1_1 and so on, but not conv_gain_value10_0.
        return bufferMapper.countParam("conv_gain_value" + (numchannel + 1) + "_\\d+");
    }

    @Override
    public void set_staticParam_conv_gain_value(final int numchannel, final int index, final int value)
    {
        bufferMapper.setSignedValue("conv_gain_value" + (numchannel + 1) + "_" + index, 0, value);
    }
}
