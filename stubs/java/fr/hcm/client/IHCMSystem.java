/*
 * Stand-in for the client of the instrument's system service (HCM), which is not here.
 */
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

/**
 * System service of the instrument: power management and memory figures.
 */
public interface IHCMSystem
{
    /**
     * @return true when the mode is applied
     */
    boolean setPowerSaveMode(EnumPowerSaveMode mode);

    /**
     * @return available physical memory, in KB
     */
    long getAvailablePhysicalMemorySize();

    /**
     * @return available paging file (swap) size, in KB
     */
    long getAvailablePagingFileSize();
}
