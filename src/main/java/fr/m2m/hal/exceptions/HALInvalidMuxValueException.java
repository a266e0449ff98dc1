package fr.m2m.hal.exceptions;

/**
 * A channel configuration the multiplexer cannot apply.
 */
public class HALInvalidMuxValueException extends HALException
{
    public HALInvalidMuxValueException(final String message)
    {
        super(message);
    }
}
