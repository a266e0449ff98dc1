package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.exceptions.HALException;

/**
 * No new frame buffer: free memory would fall below the reserve.
 */
public class HALOutOfMemoryException extends HALException
{
	public HALOutOfMemoryException()
	{
		super("Not enough free memory for a new frame buffer");
	}
}
