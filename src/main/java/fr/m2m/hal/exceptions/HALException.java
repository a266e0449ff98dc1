package fr.m2m.hal.exceptions;

/**
 * Base of every error the HAL reports. Unchecked: callers are not forced to catch it.
 */
public class HALException extends RuntimeException
{
    public HALException()
    {
    }

    public HALException(final String message)
    {
        super(message);
    }

    public HALException(final Throwable cause)
    {
        super(cause);
    }

    public HALException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public HALException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
