package fr.m2m.hal.platform;

/**
 * Platform computations that the firmware frame sizes rely on.
 */
public interface IPlatformTools
{
    /**
     * @param samplingFrequency frequency in MHz
     * @param depth             digitized depth
     * @return count of samples of the digitized depth
     */
    int computeDigitSampleCount(double samplingFrequency, double depth);

    /**
     * @param samplingFrequency    frequency in MHz
     * @param gateDepth            depth of the gate
     * @param gateDecimationFactor decimation factor of the gate
     * @return count of samples of the gate after decimation
     */
    int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor);
}
