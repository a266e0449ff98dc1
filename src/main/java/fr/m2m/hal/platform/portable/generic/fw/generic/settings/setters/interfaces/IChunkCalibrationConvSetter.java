package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Writes the conventional gain calibration table of each channel group into the settings buffer.
 */
public interface IChunkCalibrationConvSetter
{
    int count_staticParam_conv_gain_values(int numchannel);

    void set_staticParam_conv_gain_value(int numchannel, int index, int value);
}
