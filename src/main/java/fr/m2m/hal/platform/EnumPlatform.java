package fr.m2m.hal.platform;

/**
 * The portable platforms. Each has an _EMU twin that runs on a PC without the instrument; AUTO
 * stands for the platform the hardware identification reports.
 */
public enum EnumPlatform
{
    AUTO,
    GEKKO,
    GEKKO_EMU,
    MANTIS,
    MANTIS_EMU,
    SALAMANDER,
    SALAMANDER_EMU,
    IGUANA,
    IGUANA_EMU
}
