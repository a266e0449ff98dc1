package fr.m2m.hal.exceptions;

/**
 * An error inside the HAL: bad data files, a failed native call, an incoherent state.
 */
public class HALInternalException extends HALException
{
    public HALInternalException(final String message)
    {
        super(message);
    }

    public HALInternalException(final Throwable cause)
    {
        super(cause);
    }

    public HALInternalException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
