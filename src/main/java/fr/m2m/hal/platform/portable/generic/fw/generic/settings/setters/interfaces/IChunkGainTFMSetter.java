package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Gains of a TFM timeslot, with the TFM data scale factor (dB).
 */
public interface IChunkGainTFMSetter
{
    void set_dynamicParam_gain(boolean isPA, boolean isTOFD, int numtimeslot, double ana, double num);

    void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int numtimeslot, double db);

    void set_dynamicParam_tfm_data_scale_factor(int numtimeslot, double db);
}
