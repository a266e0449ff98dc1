package fr.m2m.hal.platform;

import fr.m2m.hal.IGeneralPlatformProperties;

/**
 * Limits of a platform, read from its properties file. Channel counts are counts of channels,
 * frequencies are in MHz, PRF in Hz, tensions in V, pulse widths in ns, storage speed in Mo/s,
 * memory and FIFO sizes in MB.
 */
public interface IPlatformProperties extends IGeneralPlatformProperties, IHardwareRevision
{
    int getCountOfPAChannelMax();

    /**
     * @return count of PA channels the multiplexer emits on at once
     */
    int getCountOfPAChannelEmissionMax();

    /**
     * @return count of PA channels the multiplexer receives on at once
     */
    int getCountOfPAChannelReceptionMax();

    /**
     * @return count of PA reception channels of the multiplexer hardware (the file's limit)
     */
    int getCountOfMUXPAChannelReceptionMax();

    int getCountOfConvChannelEmissionMax();

    int getCountOfConvChannelReceptionMax();

    double getStorageSpeedMax();

    double getPhysicalMemoryReservedFreeSpaceSize();

    double getFifoFrameUnprocessedSizeMax();

    double getFifoFrameProcessedSizeMax();

    double getFifoFameToWriteSizeMax();

    double getMonoFIRFreqMin();

    double getMonoFIRFreqMax();

    double getPaFIRFreqMin();

    double getPaFIRFreqMax();

    double getPrfMin();

    double getPrfMax();

    int getPaPulseTensionGroupCount();

    double getPaPulseTensionMinPerGroup(int groupIdx);

    double getPaPulseTensionMaxPerGroup(int groupIdx);

    double getPaPulseTensionMinPerGroupSettingFw(int groupIdx);

    double getPaPulseTensionMaxPerGroupSettingFw(int groupIdx);

    double getConvPulseTensionMin();

    double getConvPulseTensionMax();

    double getConvPulseTensionMinSettingFw();

    double getConvPulseTensionMaxSettingFw();

    int getConvHTModuleCount();

    /**
     * @return true when the conventional gain calibration uses the legacy tables
     */
    boolean enableGainConvCalibrationLegacy();

    /**
     * @return true when the PA pulsers drive a 50 Ohm charge
     */
    boolean useCharge50Ohm();

    double getPaPulseWidthNsMin();

    double getPaPulseWidthNsMax();

    double getConvPulseWidthNsMin();

    double getConvPulseWidthNsMax();
}
