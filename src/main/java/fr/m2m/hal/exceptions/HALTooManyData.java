package fr.m2m.hal.exceptions;

/**
 * Settings whose frames are larger than the device can stream.
 */
public class HALTooManyData extends HALException
{
    public HALTooManyData(final int frameSize, final int frameSizeMax)
    {
        super("Frame size " + frameSize + " bytes exceeds the maximum of " + frameSizeMax + " bytes");
    }
}
