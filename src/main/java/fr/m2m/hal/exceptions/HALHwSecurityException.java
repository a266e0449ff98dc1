package fr.m2m.hal.exceptions;

/**
 * Settings refused because they would put the hardware at risk.
 */
public class HALHwSecurityException extends HALException
{
    public HALHwSecurityException(final String message)
    {
        super(message);
    }
}
