/*
 * Computes the byte size of the shot data block of a version 12 frame from the generic settings.
 * The instance method adds a fixed block header to the sizes that the static per-salvo method
 * returns for each plain salvo. It reports zero when no salvo enables any gate signal or peak.
 * Each salvo's size is built per timeslot from gate signal samples, peak samples and an optional
 * saturation bit array, using sample counts from the platform tools given at construction. FMC and
 * software blocks have no size in this version.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings.frame;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.capture.Pair;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Set;

/**
 * gestion frame version 12
 */
public class GekkoGenericFwStandardFrameSizeV12 extends AGekkoGenericFwStandardFrameSize
{

	/**
	 * header fixed size
	 */
	private final int FRAME_HEADER_SIZE = FrameCharacterizer.getHeaderSize(12);
	
	private final IPlatformTools tools;
	
	public GekkoGenericFwStandardFrameSizeV12(final IPlatformTools tools)
	{
		super();
		this.tools = tools;
	}

	@Override
	public int getFrameHeaderSize()
	{
		return this.FRAME_HEADER_SIZE;
	}

	@Override
	public int getFMCBlockSize(IFullSettingsData fullSettingsData)
	{
		return 0;
	}

	@Override
	public int getSwBlockSize(IFullSettingsData fullSettingsData)
	{
		return 0;
	}

	@Override
	public int getShotBlockSize(IFullSettingsData fullSettingsData)
	{
		final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)fullSettingsData;

		// noData stays true only while every plain salvo reports no data; invalid salvoes add
		// nothing and leave it unchanged.
		int result             = 0;
		boolean noData         = true;

		result += 22;
		if (data.getSalvoes() != null)
		{
			for (final ISalvoBase salvoBase : data.getSalvoes())
			{
				if (salvoBase instanceof ISalvo)
				{
					final Pair<Integer,Boolean> pair  = GekkoGenericFwStandardFrameSizeV12.getShotBlockSize((ISalvo)salvoBase, data, this.tools);
					result+=pair.getFirst();
					noData &= pair.getSecond();
				} else if (salvoBase instanceof ISalvoTFM)
				{
					// TFM salvoes cannot be sized here, so the whole computation fails rather than
					// returning a short size.
					throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + salvoBase.getClass() + "\"");
				} else if (salvoBase instanceof ISalvoInvalid)
				{
					//nothing to do
				} else {
					throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + salvoBase.getClass() + "\"");
				}
			}
		}

		return (noData == true) ? 0 : result;
	}

	/**
	 * Calculer la taille d'un salvo
	 * @param salvo salvo
	 * @return taille salvo + flag absence de donnees
	 */
	public static Pair<Integer, Boolean> getShotBlockSize(final ISalvo salvo, final IFullSettingsDataGeneric data, final IPlatformTools tools)
	{
		int result = 0;
		boolean noData = true;
		final double currentSamplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		for (final int timeslotIdx : MathUtil.count(salvo.getTimeslotCount()))
		{
			result += 24; // timeslot header
			double depthMax = 0d;
			for (final IGate gate : salvo.getGates())
			{
				for (final int decimationFactor : gate.getSignalEnabled())
				{
					// Saturation data never clears noData, so a salvo with neither gate signals
					// nor peaks still counts as empty even when saturation detection is on.
					noData = false; // activation methode d'acquisition
					if (gate.getLength(timeslotIdx) > depthMax) {
						depthMax = gate.getLength(timeslotIdx);
					}

					// Each enabled decimation factor of a gate adds its own record: 16 bytes plus
					// two bytes per decimated sample.
					final int sampleCount = tools.computeGateSampleCount(currentSamplingFrequency, gate.getLength(timeslotIdx), decimationFactor);
					result += 16; // gates datas
					result += sampleCount * 2;
				}
				if (gate.isPeakEnabled())
				{
					noData = false;
					final int sampleCount = 1;
					result += 14; //peak data
					result += sampleCount * 2;
				} // fin peak mode
			}
			// Saturation data
			if (data.isSaturationDetectionEnabled())
			{
				// Saturation uses one bit per sample over the whole sampling depth, padded to
				// whole bytes and then to an even byte count, plus 8 bytes; 17 samples give 3
				// bytes, padded to 4, so 12 bytes in all.
				final int nbEch = tools.computeDigitSampleCount(currentSamplingFrequency, salvo.getSamplingDepth());
				int satBitArraySize = nbEch / 8;
				satBitArraySize = (nbEch % 8 == 0) ? satBitArraySize : (satBitArraySize+1);
				satBitArraySize = (satBitArraySize % 2 == 0) ? satBitArraySize : (satBitArraySize + 1);
				result += satBitArraySize + 8;
			}
			// TODO Tfm datas

			result += 2; // weeding & pad
		}
		return Pair.of(result, noData);
	}
}
