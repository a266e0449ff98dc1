/*
 * Computes the byte sizes of a firmware frame whose salvoes are all TFM. The shot block counts one
 * amplitude image per enabled salvo, and the FMC block counts per-channel sample arrays for every
 * timeslot of an FMC-enabled salvo. A standard salvo, or any salvo of unknown type, makes both
 * methods throw HALSettingsGeneratorDataInvalidException. Either block is reported as 0 when no
 * salvo contributes to it, and the software block is always 0.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class GekkoGenericFwTFMFrameSizeV12 extends AGekkoGenericFwTFMFrameSize {
	//Constructor
	public GekkoGenericFwTFMFrameSizeV12(IPlatformTools _tools) {
		// The tools are used only in getFMCBlockSize to convert the sampling depth into a sample
		// count.
		this.tools = _tools;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFrameHeaderSize() {
		return FRAME_HEADER_SIZE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getShotBlockSize(IFullSettingsData _data) {
		// The cast throws ClassCastException if the settings are not the generic kind.
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)_data;
		int result = 0;
		// The 22 header bytes below are counted up front but discarded when no salvo is enabled,
		// so a frame without enabled salvoes has no shot block.
		boolean noData = true;
		result += 2; //L2-Var0
		result += 2; //L2-Var1
		result += 16; //hardwareConfiguration
		result += 2; //Salvo size
		// A null salvo list leaves noData set, so the result is 0.
		if(data.getSalvoes() != null) {
			for(ISalvoBase aSalvo: data.getSalvoes()) {
				if(aSalvo instanceof ISalvo) {
					throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
				}
				else if(aSalvo instanceof ISalvoTFM) {
					ISalvoTFM salvo = (ISalvoTFM)aSalvo;

					if(salvo.isEnabled()) {
						noData = false;

						result += 2; //Frame ID
						result += 2; //Salvo ID
						result += 4; //L2-Time
						result += 4; //L2-PrfTimerFrequency
						result += 4; //System time
						result += 2; //mInitialGain
						result += 2; //mGainDefinition
						result += 2; //mIndex
						result += 2; //mPixelXCount
						result += 2; //mPixelYCount
						// Example: one enabled 10 by 20 salvo adds 26 + 400 + 2 = 428 bytes,
						// giving 22 + 428 = 450 in total.
						result += salvo.getPixelXCount() * salvo.getPixelYCount() * DATA_AMPLITUDE_SIZE; //mAmplitudesArray
						result += 2; //Magic header
					}
				}
				else {
					throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}

		if(noData) {
			return 0;
		}
		else {
			return result;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFMCBlockSize(IFullSettingsData _data) {
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)_data;
		int size = 0;
		boolean noData = true;

		// The 22 bytes of fixed fields count only if at least one salvo has FMC enabled.
		size += 2; //L2-Var0
		size += 1; //L2-Var1
		size += 1; //L1-Var0
		size += 16; //hardwareConfiguration
		size += 2; //Salvo size

		if(data.getSalvoes() != null) {
			for(ISalvoBase aSalvo: data.getSalvoes()) {
				if(aSalvo instanceof ISalvo) {
					throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
				}
				else if(aSalvo instanceof ISalvoTFM) {
					ISalvoTFM salvo = (ISalvoTFM)aSalvo;

					if(salvo.isFMCEnabled()) {
						noData = false;

						// The sample count is computed once per salvo from its sampling depth with
						// decimation 1, and it is shared by all timeslots and channels.
						double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
						int sampleCount = tools.computeGateSampleCount(samplingFrequency, salvo.getSamplingDepth(), 1);

						for(int index : MathUtil.count(salvo.getTimeslotCount())) {
							ITimeslotTFM timeslot = salvo.getTimeslot(index);
							// The channel count is read per timeslot because each timeslot may
							// activate a different set of reception channels.
							int nbChannel = timeslot.getReceptionActiveChannels().size();

							size += 2; //Frame ID
							size += 2; //Salvo ID
							size += 4; //L2-Time
							size += 4; //L2-PrfTimerFrequency
							size += 4; //System time
							size += 2; //Channel Emitter
							size += 2; //Nb Channel

							int channelSize = 0;
							channelSize += 2; //mIndex
							channelSize += 2; //mChannelEmitter
							channelSize += 2; //mCurrentGain
							channelSize += 2; //mChannelReception
							channelSize += 2; //mMinCurrent
							channelSize += 2; //mMaxCurrent
							channelSize += 2; //mNbSamples
							channelSize += 2; //mSamplesBase
							channelSize += 2; //mAmplitudesBase
							channelSize += 2; //stats.mNbClips[0]
							channelSize += sampleCount * DATA_AMPLITUDE_SIZE; //mAmplitudesArray

							// Each channel costs 20 bytes plus its samples. Example: 100 samples
							// over 4 channels gives 4*(20+200) = 880 bytes, plus 20 before and 2
							// after, for 902 bytes per timeslot.
							size += channelSize*nbChannel;

							size += 1; //mDecimation
							size += 1; //mDecimation
						}
					}
				}
				else {
					throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}

		if(noData) {
			return 0;
		}
		else {
			return size;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSwBlockSize(IFullSettingsData data) {
		// No software block follows this firmware frame.
		return 0;
	}

	//Members
	private final IPlatformTools tools;
	private static final int DATA_AMPLITUDE_SIZE = 2;
	private static final int DATA_INDEX_SIZE = 2;

	private final int FRAME_HEADER_SIZE;
	{
		// The header size is taken for layout 12 and is fixed when the instance is built.
		FRAME_HEADER_SIZE  = FrameCharacterizer.getHeaderSize(12);
	}
}
