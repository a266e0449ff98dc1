/*
 * Declares the single static switch for saturation detection.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Saturation detection.
 */
public interface IChunkSaturationSetter
{
    void set_staticParam_bit_sat_en(boolean saturationEnabled);
}
