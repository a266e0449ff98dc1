/*
 * Unchecked refusal of a value, carrying either a free message or one built as "Invalid value for
 * name: value", with an optional cause.
 */
package fr.m2m.hal.exceptions;

/**
 * A value the HAL refuses.
 */
public class HALInvalidValueException extends HALException
{
    public HALInvalidValueException(final String message)
    {
        super(message);
    }

    public HALInvalidValueException(final String name, final Object value)
    {
        // A null value prints as "null" through string concatenation.
        super("Invalid value for " + name + ": " + value);
    }

    public HALInvalidValueException(final String name, final Object value, final Throwable cause)
    {
        super("Invalid value for " + name + ": " + value, cause);
    }
}
