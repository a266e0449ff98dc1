/*
 * Reports a named value outside [min, max]; for example ("gain", 90, 0, 80) gives "gain = 90.0 is
 * out of range [0.0, 80.0]".
 */
package fr.m2m.hal.exceptions;

/**
 * A value outside its allowed range.
 */
public class HALInvalidValueRangeException extends HALException
{
    public HALInvalidValueRangeException(final String name, final double value, final double min, final double max)
    {
        super(name + " = " + value + " is out of range [" + min + ", " + max + "]");
    }
}
