/*
 * Declares two per-timeslot writes: the streamed gate count and the gate block selection.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gates streamed by a timeslot.
 */
public interface IChunkGateGeneralSetter
{
    void set_dynamicParam_gate_number_stream(int numtimeslot, int nbGates);

    void set_dynamicParam_fb_lossless_gate_select(int numtimeslot, int value);
}
