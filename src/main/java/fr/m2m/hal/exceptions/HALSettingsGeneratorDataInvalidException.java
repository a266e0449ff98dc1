package fr.m2m.hal.exceptions;

/**
 * Settings the settings generator cannot turn into a settings buffer.
 */
public class HALSettingsGeneratorDataInvalidException extends HALException
{
    public HALSettingsGeneratorDataInvalidException(final String message)
    {
        super(message);
    }
}
