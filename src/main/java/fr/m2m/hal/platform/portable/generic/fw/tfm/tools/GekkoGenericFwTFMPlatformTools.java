package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;

/**
 * Définition de la fonction de base hérité de l'hypothèse des paramètres générique  des logiques communes
 * spécifique au TFM du banc Gekko de la plateforme HAL HOP portable.
 *
 * @see AGenericPlatformTools
 */
public class GekkoGenericFwTFMPlatformTools extends AGenericPlatformTools{

	public GekkoGenericFwTFMPlatformTools(final boolean isEmu,
		final int countOfPAChannelMax,
		final int countOfPAChannelReceptionMax,
		final int countOfPAChannelEmissionMax,
		final IFIRComputer firComputer) {
		super(
			isEmu,
			countOfPAChannelMax,
			countOfPAChannelReceptionMax,
			countOfPAChannelEmissionMax,
			firComputer
		);
	}

	@Override
	public int computeGateSampleCount(final double samplingFrequency, final double gateDepth, final int gateDecimationFactor) {
		// Factors below 1 are rejected before the division, so the count is never computed with a
		// zero or negative divisor.
		if(gateDecimationFactor < 1){
			throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor ("+gateDecimationFactor+")");
		}
		// The rounded product gets one more sample: depth 2.0 at frequency 100.0 gives 200 + 1 =
		// 201 samples.
		final int sampleCount = (int)Math.round(gateDepth * samplingFrequency) + 1;
		// Integer division drops the remainder: 201 samples with factor 4 give 50.
		final int sampleWithDecimationCount = sampleCount / gateDecimationFactor;
		return sampleWithDecimationCount;
	}
}
