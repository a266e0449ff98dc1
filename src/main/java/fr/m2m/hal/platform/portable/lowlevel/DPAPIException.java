/*
 * Exception for errors reported by native data-provider code, whose getMessage reformats the
 * stored message so each of its lines is marked as native.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import fr.m2m.hal.exceptions.HALException;

public class DPAPIException extends HALException
{
    public DPAPIException()
    {
    }

    public DPAPIException(final String message)
    {
        super(message);
    }

    public DPAPIException(final Throwable cause)
    {
        super(cause);
    }

    public DPAPIException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public DPAPIException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    @Override
    public String getMessage()
    {
        if(super.getMessage() == null)
        {
            return null;
        }
        // split drops trailing empty strings, so "a\n" still counts as one line and returns
        // "(native) a\n", while "a\nb" becomes the header followed by "\n\t(native) at a" and
        // "\n\t(native) at b".
        String[] msg = super.getMessage().split("\n");
        if(msg.length == 1)
        {
            return "(native) " + super.getMessage();
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("DataProvider API Native Exception:");
            for(String s: msg)
            {
                sb.append("\n\t(native) at ");
                sb.append(s);
            }
            return sb.toString();
        }
    }
}
