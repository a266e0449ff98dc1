/*
 * Writes each signal-gate setting of a timeslot as its own unsigned value: the gate number picks
 * the name and the timeslot picks the index. The mode packs two flags. Decimation factor, start,
 * width and result width are passed on unchanged. No relation between width, factor and result
 * width is computed here, so each must be given already consistent.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;

/**
 * Writes the signal gates of a timeslot; gate g (from 0) uses the names ending with g + 1. The
 * mode holds bit 0 = active, bit 1 = synchronized.
 */
public class ChunkGateSignalSetter implements IChunkGateSignalSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkGateSignalSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_w_id(final int numtimeslot, final int numporteacq, final int idsoft)
    {
        // Gate 0 writes w_id1, gate 1 writes w_id2, and so on.
        bufferMapper.setUnsignedValue("w_id" + (numporteacq + 1), numtimeslot, idsoft);
    }

    @Override
    public void set_dynamicParam_w_mode(final int numtimeslot, final int numporteacq, final boolean porteactive, final boolean synchroactive)
    {
        // Example: active and synchronized give 3, synchronized alone gives 2, and neither gives
        // 0.
        bufferMapper.setUnsignedValue("w_mode" + (numporteacq + 1), numtimeslot, (porteactive ? 1 : 0) | (synchroactive ? 2 : 0));
    }

    @Override
    public void set_dynamicParam_w_dec_factor(final int numtimeslot, final int numporteacq, final int facteurdecimation)
    {
        bufferMapper.setUnsignedValue("w_dec_factor" + (numporteacq + 1), numtimeslot, facteurdecimation);
    }

    @Override
    public void set_dynamicParam_w_start_depth(final int numtimeslot, final int numporteacq, final int numechstart)
    {
        bufferMapper.setUnsignedValue("w_start_depth" + (numporteacq + 1), numtimeslot, numechstart);
    }

    @Override
    public void set_dynamicParam_w_width(final int numtimeslot, final int numporteacq, final int profacq)
    {
        bufferMapper.setUnsignedValue("w_width" + (numporteacq + 1), numtimeslot, profacq);
    }

    @Override
    public void set_dynamicParam_w_result_width(final int numtimeslot, final int numporteacq, final int profacqdec)
    {
        // profacqdec is stored as given; it is not derived from w_width or w_dec_factor here.
        bufferMapper.setUnsignedValue("w_result_width" + (numporteacq + 1), numtimeslot, profacqdec);
    }
}
