/*
 * Platform tools that keep the generic base behaviour but refuse the two sample-count computations
 * below. The constructor passes its arguments on unchanged, and both overrides throw
 * HALUnsupportedOperationException for any input, so callers must expect that exception on this
 * platform.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.tools;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;

public class GekkoGenericFwATFMPlatformTools extends AGenericPlatformTools {

	// =========================================================================
	// Constructor
	// =========================================================================

	public GekkoGenericFwATFMPlatformTools(final boolean isEmu, final int countOfPAChannelMax,
			final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax,
			final IFIRComputer firComputer) {
		// All five values go to the base class in the same order; this class keeps no state of its
		// own.
		super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax, firComputer);
	}

	// =========================================================================
	// Utilities
	// =========================================================================

	/** {@inheritDoc} */
	@Override
	public int computeGateSampleCount(final double samplingFrequency, final double gateDepth,
			final int gateDecimationFactor) {
		// Not supported on this platform:
		throw new HALUnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public int computeDigitSampleCount(final double samplingFrequency, final double depth) {
		// Not supported on this platform:
		throw new HALUnsupportedOperationException();
	}

}
