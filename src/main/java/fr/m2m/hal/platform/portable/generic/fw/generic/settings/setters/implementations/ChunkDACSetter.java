package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;

/**
 * Writes the digital TCG. Curve idcurve is iteration idcurve of the dac_curve group: segment i
 * (from 0) has its length in samples under dac_tof<i + 1> and its slope in dB per sample under
 * dac_slope<i + 1>; a length of 0 ends the curve. The offset is in tenths of dB.
 */
public class ChunkDACSetter implements IChunkDACSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkDACSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dac_curve(final int idcurve, final double[] tof, final double[] slope)
    {
        for (int i = 0; i < tof.length; i++)
        {
            bufferMapper.setUnsignedValue("dac_tof" + (i + 1), idcurve, (int) Math.round(tof[i]));
            bufferMapper.setFloatValue("dac_slope" + (i + 1), idcurve, (float) slope[i]);
        }
    }

    @Override
    public void set_dynamicParam_dacd_curve_id(final int numtimeslot, final int idcourbe)
    {
        bufferMapper.setUnsignedValue("dacd_curve_id", numtimeslot, idcourbe);
    }

    @Override
    public void set_dynamicParam_dacd_e(final int numtimeslot, final boolean dacnumerique)
    {
        bufferMapper.setBoolean("dacd_e", numtimeslot, dacnumerique);
    }

    @Override
    public void set_dynamicParam_dacd_offset(final int numtimeslot, final double gainOffset)
    {
        bufferMapper.setSignedValue("dacd_offset", numtimeslot, bufferMapper.round(gainOffset, 0.1));
    }

    @Override
    public void set_dynamicParam_dacd_mode(final int numtimeslot, final boolean dacSynchronized)
    {
        bufferMapper.setBoolean("dacd_mode", numtimeslot, dacSynchronized);
    }
}
