package fr.m2m.hal.exceptions;

/**
 * The settings could not be exported to a file.
 */
public class HALExportSettingsException extends HALException
{
    public HALExportSettingsException(final String path, final Throwable cause)
    {
        super("Fail to export settings to \"" + path + "\"", cause);
    }
}
