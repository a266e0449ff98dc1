package fr.m2m.hal.fw.properties;

import java.util.List;

/**
 * Properties of the TFM firmwares: TFM gain offsets and amplitudes, time-of-flight counts,
 * resolution factors and data scale factors.
 */
public interface IGekkoFwTFMProperties extends IGekkoGenericFwGenericProperties
{
    double getTFMGainAnaOffset();

    double getTFMGainNum1Offset();

    double getTFMAmplitudeMinValue();

    double getTFMAmplitudeMaxValue();

    double getTFMAmplitudeRefValue();

    List<Double> getTFMResolutionFactorList();

    int getTFMTofCountMax();

    int getTFMTofFwCountMax();

    int getTFMDataScaleFactorMaxValue();

    int getTFMDataScaleFactor0dBValue();
}
