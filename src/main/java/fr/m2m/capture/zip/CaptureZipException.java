package fr.m2m.capture.zip;

import java.io.IOException;

/**
 * A capture archive entry that cannot be read or written.
 */
public class CaptureZipException extends IOException
{
    public CaptureZipException(final String message)
    {
        super(message);
    }

    public CaptureZipException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
