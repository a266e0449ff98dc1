package fr.m2m.hal.exceptions;

/**
 * A device session could not be opened.
 */
public class HALOpenSessionException extends HALException
{
    public HALOpenSessionException()
    {
        super("Fail to open a session with the device");
    }
}
