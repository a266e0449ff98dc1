package fr.m2m.hal.platform;

/**
 * Properties of the platform's operating system.
 */
public interface IOSProperties extends IHardwareRevision
{
    Revision getRevision();

    boolean hasWindowsAccessSession();

    /**
     * @return false when the platform is emulated
     */
    boolean isRealSystem();
}
