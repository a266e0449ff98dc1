package fr.m2m.hal.platform;

/**
 * Properties of the platform's CPU.
 */
public interface ICPUProperties extends IHardwareRevision
{
    Revision getRevision();
}
