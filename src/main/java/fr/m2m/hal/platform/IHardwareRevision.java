package fr.m2m.hal.platform;

/**
 * Holds the revision enum that platform, CPU and OS properties share.
 */
public interface IHardwareRevision
{
    /**
     * Hardware revisions, in the hardware numbering: number 0 is A, 1 is B, and so on.
     */
    enum Revision
    {
        A, B, C, D, E, F, G, H
    }
}
