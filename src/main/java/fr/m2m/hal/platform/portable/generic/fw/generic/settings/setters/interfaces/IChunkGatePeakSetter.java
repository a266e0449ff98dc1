/*
 * Declares the peak-gate writes, each taking a timeslot and a gate number, and the two enums
 * packed into the mode.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Peak (measure) gates of a timeslot, in samples.
 */
public interface IChunkGatePeakSetter
{
    /**
     * ChunkGatePeakSetter writes the ordinal into mode bits 3-4, so reordering or inserting
     * constants changes the codes sent.
     */
    enum TypeSeuil
    {
        ABSOLU,
        POSITIF,
        NEGATIF
    }

    /**
     * The ordinal becomes mode bit 5, so a third constant would need a second bit.
     */
    enum TypeDetection
    {
        MAXIMUM,
        PREMIER_FRANCHISSEMENT
    }

    void set_dynamicParam_hg_gate_id(int numtimeslot, int numportemesure, int idsoft);

    void set_dynamicParam_hg_gate_mode(int numtimeslot, int numportemesure, boolean synchroactive, boolean filtrageactif,
                                       TypeSeuil typeseuil, TypeDetection typedetection, boolean porteactive);

    void set_dynamicParam_hg_gate_start_depth(int numtimeslot, int numportemesure, int numechstart);

    void set_dynamicParam_hg_gate_width(int numtimeslot, int numportemesure, int profacq);

    void set_dynamicParam_hg_gate_threshold_low(int numtimeslot, int numportemesure, int threshold);

    void set_dynamicParam_hg_gate_threshold_high(int numtimeslot, int numportemesure, int threshold);

    void set_dynamicParam_hg_gate_dt_filtrage(int numtimeslot, int numportemesure, int numechdt);

    void set_dynamicParam_hg_gate_sync_src(int numtimeslot, int numportemesure, int numportesrc);
}
