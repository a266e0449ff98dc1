package fr.m2m.hal.exceptions;

/**
 * A data entry that does not hold valid frames.
 */
public class HALInvalidDataException extends HALException
{
    public HALInvalidDataException(final Object dataEntry)
    {
        super("Invalid data in \"" + dataEntry + "\"");
    }

    public HALInvalidDataException(final Object dataEntry, final Throwable cause)
    {
        super("Invalid data in \"" + dataEntry + "\"", cause);
    }
}
