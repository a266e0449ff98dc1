package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the PA gain calibration table into the settings buffer.
 */
public interface IChunkCalibrationPASetter
{
    void set_staticParam_pa_gain_value(int index, int value);

    int count_staticParam_pa_gain_values();
}
