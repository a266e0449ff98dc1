package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.IPlatformProperties;

/**
 * Properties of a second generation platform: IIR threshold and pulser intensity limits.
 */
public interface IPlatformGenericPropertiesGen2 extends IPlatformProperties
{
    /**
     * @return FIR minimum frequency, in MHz, below which the IIR filter is enabled
     */
    double getFIRFreqMinEnableIIR();

    /**
     * @return limit of a PA pulser's average intensity, in mA
     */
    double getPaPulserIntensityMax();

    /**
     * @return limit of a PA pulser group's average intensity, in mA
     */
    double getPaPulserGroupIntensityMax();

    /**
     * @return limit of a conventional pulser's average intensity, in mA
     */
    double getConvPulserIntensityMax();
}
