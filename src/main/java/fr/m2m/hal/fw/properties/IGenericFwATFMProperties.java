package fr.m2m.hal.fw.properties;

/**
 * Properties of the ATFM firmwares.
 */
public interface IGenericFwATFMProperties extends IHALFirmwareProperties
{
    double getPAPipeDelay();
}
