package fr.m2m.hal.exceptions;

/**
 * A PRF above what the settings allow.
 */
public class HALInvalidPRFException extends HALException
{
    public HALInvalidPRFException(final String message)
    {
        super(message);
    }
}
