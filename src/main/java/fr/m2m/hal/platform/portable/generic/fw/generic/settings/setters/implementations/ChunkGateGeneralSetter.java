/*
 * Passes the per-timeslot count of streamed gates and the gate block selection straight to the
 * buffer mapping, using the timeslot as the index.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;

/**
 * Writes how many gates a timeslot streams and which gate blocks go into the frames.
 */
public class ChunkGateGeneralSetter implements IChunkGateGeneralSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkGateGeneralSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_gate_number_stream(final int numtimeslot, final int nbGates)
    {
        bufferMapper.setUnsignedValue("gate_number_stream", numtimeslot, nbGates);
    }

    @Override
    public void set_dynamicParam_fb_lossless_gate_select(final int numtimeslot, final int value)
    {
        // value is written as given; no bits are computed or checked here.
        bufferMapper.setUnsignedValue("fb_lossless_gate_select", numtimeslot, value);
    }
}
