/*
 * Declares the signal-gate writes, each taking a timeslot and a gate number.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Signal (acquisition) gates of a timeslot, in samples.
 */
public interface IChunkGateSignalSetter
{
    void set_dynamicParam_w_id(int numtimeslot, int numporteacq, int idsoft);

    /**
     * Both flags go in one call because they share one mode value.
     */
    void set_dynamicParam_w_mode(int numtimeslot, int numporteacq, boolean porteactive, boolean synchroactive);

    void set_dynamicParam_w_dec_factor(int numtimeslot, int numporteacq, int facteurdecimation);

    void set_dynamicParam_w_start_depth(int numtimeslot, int numporteacq, int numechstart);

    void set_dynamicParam_w_width(int numtimeslot, int numporteacq, int profacq);

    void set_dynamicParam_w_result_width(int numtimeslot, int numporteacq, int profacqdec);
}
