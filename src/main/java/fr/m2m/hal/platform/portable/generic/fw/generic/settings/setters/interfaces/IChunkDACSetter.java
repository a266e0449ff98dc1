package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Digital TCG: curves (segment lengths in samples, slopes in dB per sample) and their use by a timeslot.
 */
public interface IChunkDACSetter
{
    void set_dac_curve(int idcurve, double[] tof, double[] slope);

    void set_dynamicParam_dacd_curve_id(int numtimeslot, int idcourbe);

    void set_dynamicParam_dacd_e(int numtimeslot, boolean dacnumerique);

    void set_dynamicParam_dacd_offset(int numtimeslot, double gainOffset);

    void set_dynamicParam_dacd_mode(int numtimeslot, boolean dacSynchronized);
}
