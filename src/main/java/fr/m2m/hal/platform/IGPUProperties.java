package fr.m2m.hal.platform;

/**
 * Properties of the platform's GPU.
 */
public interface IGPUProperties
{
    boolean hasGPUCompatible();
}
