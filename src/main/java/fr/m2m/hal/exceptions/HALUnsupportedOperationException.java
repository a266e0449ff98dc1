package fr.m2m.hal.exceptions;

/**
 * An operation this platform or firmware does not support.
 */
public class HALUnsupportedOperationException extends HALException
{
    public HALUnsupportedOperationException()
    {
        super("Unsupported operation");
    }

    public HALUnsupportedOperationException(final String message)
    {
        super(message);
    }
}
