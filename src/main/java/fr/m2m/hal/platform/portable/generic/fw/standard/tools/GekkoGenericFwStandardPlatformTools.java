/*
 * Platform tools for the standard generic firmware, adding how many samples a gate yields after
 * decimation.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;

public class GekkoGenericFwStandardPlatformTools extends AGenericPlatformTools {

	public 
	GekkoGenericFwStandardPlatformTools(final boolean isEmu, final int countOfPAChannelMax, final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax, final IFIRComputer firComputer)
	{
		super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax, firComputer);
	}
	
	@Override
	public int computeGateSampleCount(final double samplingFrequency, final double gateDepth, final int gateDecimationFactor)
	{
		// A factor below 1 is rejected, which also keeps the division below from dividing by zero.
		if(gateDecimationFactor < 1)
		{
			throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor (" + gateDecimationFactor + ")");
		}
		
		// The +1 counts both ends of the gate; for depth times frequency 99.6 this gives 101
		// samples, and a factor of 4 then keeps 25 by integer division.
		final int sampleCount = (int)(Math.round(gateDepth * samplingFrequency)) + 1;

		int sampleWithDecimationCount 	= sampleCount / gateDecimationFactor ;
	
		return sampleWithDecimationCount ;
}
}
