package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Analog and digital gains (dB) of a timeslot.
 */
public interface IChunkGainSetter
{
    void set_dynamicParam_gain(boolean isPA, boolean isTOFD, int numtimeslot, double ana, double num);

    void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int numtimeslot, double db);
}
