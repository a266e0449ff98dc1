package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.settings.data.interfaces.ISalvo;

/**
 * Context of a plain salvo: its shots are copied as they are, with no image.
 */
public class SalvoContext implements ISalvoContext
{
	private final int salvoId;

	public SalvoContext(final int salvoId, final ISalvo salvo)
	{
		this.salvoId = salvoId;
	}

	@Override
	public int getSalvoId()
	{
		return this.salvoId;
	}

	@Override
	public int getPixelXCount()
	{
		return 0;
	}

	@Override
	public int getPixelZCount()
	{
		return 0;
	}

	@Override
	public boolean isEchoDynXEnabled()
	{
		return false;
	}

	@Override
	public boolean isEchoDynZEnabled()
	{
		return false;
	}

	@Override
	public boolean isPixelDataEnabled()
	{
		return false;
	}

	/**
	 * Nothing to export: always true.
	 */
	@Override
	public boolean exportContext(final String rootDir, final String prefixId)
	{
		return true;
	}
}
