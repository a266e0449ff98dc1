/*
 * Writes each peak-gate setting of a timeslot as its own named value: the gate number picks the
 * name and the timeslot picks the index. Only the mode write combines several inputs. It packs
 * three flags and two enum ordinals into one unsigned value, so the declaration order of TypeSeuil
 * and TypeDetection fixes the written codes. The other setters pass their integer on as given.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;

/**
 * Writes the peak gates of a timeslot; gate g (from 0) uses the names ending with g + 1. The mode
 * holds bit 0 = active, bit 1 = synchronized, bit 2 = filtered, bits 3-4 = threshold type rank,
 * bit 5 = detection type rank. Thresholds are signed.
 */
public class ChunkGatePeakSetter implements IChunkGatePeakSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkGatePeakSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_dynamicParam_hg_gate_id(final int numtimeslot, final int numportemesure, final int idsoft)
    {
        bufferMapper.setUnsignedValue("hg_gate_id" + (numportemesure + 1), numtimeslot, idsoft);
    }

    @Override
    public void set_dynamicParam_hg_gate_mode(final int numtimeslot, final int numportemesure, final boolean synchroactive, final boolean filtrageactif,
                                              final TypeSeuil typeseuil, final TypeDetection typedetection, final boolean porteactive)
    {
        // Example: active, not synchronized and filtered, with NEGATIF (ordinal 2) and
        // PREMIER_FRANCHISSEMENT (ordinal 1), gives 1 | 4 | 16 | 32 = 53. Four TypeSeuil constants
        // would still fit bits 3-4; a fifth would spill into the detection bit.
        final int mode = (porteactive ? 1 : 0) | (synchroactive ? 2 : 0) | (filtrageactif ? 4 : 0) | (typeseuil.ordinal() << 3) | (typedetection.ordinal() << 5);

        bufferMapper.setUnsignedValue("hg_gate_mode" + (numportemesure + 1), numtimeslot, mode);
    }

    @Override
    public void set_dynamicParam_hg_gate_start_depth(final int numtimeslot, final int numportemesure, final int numechstart)
    {
        bufferMapper.setUnsignedValue("hg_gate_start_depth" + (numportemesure + 1), numtimeslot, numechstart);
    }

    @Override
    public void set_dynamicParam_hg_gate_width(final int numtimeslot, final int numportemesure, final int profacq)
    {
        bufferMapper.setUnsignedValue("hg_gate_width" + (numportemesure + 1), numtimeslot, profacq);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_low(final int numtimeslot, final int numportemesure, final int threshold)
    {
        // Thresholds go through the signed setter, so a negative level is kept, unlike the
        // unsigned start and width.
        bufferMapper.setSignedValue("hg_gate_threshold_low" + (numportemesure + 1), numtimeslot, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_threshold_high(final int numtimeslot, final int numportemesure, final int threshold)
    {
        bufferMapper.setSignedValue("hg_gate_threshold_high" + (numportemesure + 1), numtimeslot, threshold);
    }

    @Override
    public void set_dynamicParam_hg_gate_dt_filtrage(final int numtimeslot, final int numportemesure, final int numechdt)
    {
        bufferMapper.setUnsignedValue("hg_gate_dt_filtrage" + (numportemesure + 1), numtimeslot, numechdt);
    }

    @Override
    public void set_dynamicParam_hg_gate_sync_src(final int numtimeslot, final int numportemesure, final int numportesrc)
    {
        // numportesrc is written as given, with no + 1, unlike the gate number that builds the
        // name.
        bufferMapper.setUnsignedValue("hg_gate_sync_src" + (numportemesure + 1), numtimeslot, numportesrc);
    }
}
