package fr.m2m.hal.fw.properties;

/**
 * Properties shared by the standard and TFM firmwares: pipe delays and emission offsets in µs,
 * amplitudes, analog gain limits in dB, gate counts, and the gain improvement modes.
 */
public interface IGekkoGenericFwGenericProperties extends IHALFirmwareProperties
{
    double getConvPipeDelay();

    double getConvOffsetEmission_A();

    double getConvOffsetEmission_B();

    double getConvAmplitudeMinValue();

    double getConvAmplitudeMaxValue();

    double getConvAmplitudeRefValue();

    double getPAPipeDelay();

    double getPAOffsetEmission_A();

    double getPAOffsetEmission_B();

    int getSignalGateCountMax();

    int getPeakGateCountMax();

    double getAnalogGainPAMaxForCalibration();

    double getAnalogGainPAMinForCalibration();

    double getAnalogGainPAMax();

    double getAnalogGainPAMin();

    double getAnalogGainConvMaxForCalibration();

    double getAnalogGainConvMinForCalibration();

    double getAnalogGainConvMax();

    double getAnalogGainConvMin();

    boolean useAnalogicGainRSBImprovement();

    double getAnalogicGainPAOffset1();

    double getAnalogicGainPAOffset2();

    double getAnalogicGainPAThreshold1();

    boolean useAnalogicGainPERSBImprovement();

    double getAnalogicGainPEThreshold();

    double getAnalogicGainPE_Low_Offset();

    double getAnalogicGainPE_High_Offset();

    int getAnalogicGainPE_Low_Sensitivity();

    int getAnalogicGainPE_High_Sensitivity();
}
