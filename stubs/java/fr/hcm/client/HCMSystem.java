/*
 * Stand-in for the client of the instrument's system service (HCM), which is not here. The power
 * mode is kept in this object; the memory figures are read from this machine (/proc/meminfo).
 */
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * System service client of this machine.
 */
public class HCMSystem implements IHCMSystem
{
    private EnumPowerSaveMode powerSaveMode = EnumPowerSaveMode.PSM_Enabled;

    @Override
    public synchronized boolean setPowerSaveMode(final EnumPowerSaveMode mode)
    {
        powerSaveMode = mode;
        return true;
    }

    @Override
    public long getAvailablePhysicalMemorySize()
    {
        final long kb = readMemInfo("MemAvailable:");
        return (kb >= 0) ? kb : Runtime.getRuntime().freeMemory() / 1024;
    }

    @Override
    public long getAvailablePagingFileSize()
    {
        return Math.max(0, readMemInfo("SwapFree:"));
    }

    /**
     * @return the value in KB of a /proc/meminfo line, -1 if it cannot be read
     */
    private static long readMemInfo(final String key)
    {
        try
        {
            for(String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII))
            {
                if(line.startsWith(key))
                {
                    return Long.parseLong(line.substring(key.length()).replace("kB", "").trim());
                }
            }
        }
        catch(IOException | NumberFormatException e)
        {
            // Not a Linux machine: the caller falls back.
        }
        return -1;
    }
}
