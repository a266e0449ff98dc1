package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * Writer of the TFM firmwares whose reception goes through a MUX.
 */
public interface IGenericFwTFMWithMuxSettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter
{
    /**
     * Forgets the MUX channels used by a previous configuration; runs before the channels of a
     * new one are set.
     */
    void resetMuxConstraint(int countOfTotalTimeslots);
}
