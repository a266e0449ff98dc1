/*
 * Computes the byte sizes of a firmware frame that may mix standard, TFM and invalid salvoes. For
 * the shot block, standard salvoes are sized by
 * GekkoGenericFwStandardFrameSizeV12.getShotBlockSize, TFM salvoes add one amplitude image when
 * enabled, and invalid salvoes add nothing. The FMC block counts only FMC-enabled TFM salvoes.
 * Each block is reported as 0 when nothing contributes to it, any other salvo type throws
 * HALSettingsGeneratorDataInvalidException, and the software block is always 0.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.capture.Pair;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.frame.GekkoGenericFwStandardFrameSizeV12;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class GekkoGenericFwTFMFrameSizeV13 extends AGekkoGenericFwTFMFrameSize {
	//Constructor
	public GekkoGenericFwTFMFrameSizeV13(IPlatformTools _tools) {
		// The tools are passed to the standard-salvo helper and also used to convert the TFM
		// sampling depth into a sample count.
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
		// noData starts true and is cleared by an enabled TFM salvo or by a standard salvo whose
		// helper returns false as its boolean. If it stays true, the 22 header bytes are dropped
		// along with everything else.
		boolean noData = true;
		result += 2; //L2-Var0
		result += 2; //L2-Var1
		result += 16; //hardwareConfiguration
		result += 2; //Salvo size
		if(data.getSalvoes() != null) {
			for(ISalvoBase aSalvo: data.getSalvoes()) {
				if(aSalvo instanceof ISalvo) {
					// The helper returns the salvo's byte count and a boolean. The count is always
					// added, but it is kept in the result only if some salvo clears noData.
					Pair<Integer, Boolean> pair = GekkoGenericFwStandardFrameSizeV12.getShotBlockSize((ISalvo)aSalvo, data, this.tools);
					result += pair.getFirst();
					// With &=, a single standard salvo reporting false is enough to keep the
					// block, and later salvoes cannot set noData back to true.
					noData &= pair.getSecond();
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
						// Example: an enabled 10 by 20 salvo adds 26 + 400 + 2 = 428 bytes to the
						// shot block.
						result += salvo.getPixelXCount() * salvo.getPixelYCount() * DATA_AMPLITUDE_SIZE; //mAmplitudesArray
						result += 2; //Magic header
					}
				}
				else if(aSalvo instanceof ISalvoInvalid) {
					//Do nothing
				}
				else {
					throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}

		// If there is no data : return 0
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

		// The 22 bytes of fixed fields count only if at least one TFM salvo has FMC enabled.
		size += 2; //L2-Var0
		size += 1; //L2-Var1
		size += 1; //L1-Var0
		size += 16; //hardwareConfiguration
		size += 2; //Salvo size

		if(data.getSalvoes() != null) {
			for(ISalvoBase aSalvo: data.getSalvoes()) {
				// Because standard salvoes never clear noData here, a frame with only standard
				// salvoes has an FMC size of 0.
				if(aSalvo instanceof ISalvo) {
					//Standard salvoes add nothing to the FMC block
				}
				else if(aSalvo instanceof ISalvoTFM) {
					ISalvoTFM salvo = (ISalvoTFM)aSalvo;

					if(salvo.isFMCEnabled()) {
						noData = false;

						double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
						// The sample count is computed once per salvo, with decimation 1, and
						// shared by all timeslots and channels.
						int sampleCount = tools.computeGateSampleCount(samplingFrequency, salvo.getSamplingDepth(), 1);

						for(int index : MathUtil.count(salvo.getTimeslotCount())) {
							ITimeslotTFM timeslot = salvo.getTimeslot(index);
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

							// Each channel costs 20 bytes plus its samples. Example: 50 samples
							// over 8 channels gives 8*(20+100) = 960 bytes, plus 22 fixed bytes,
							// for 982 bytes per timeslot.
							size += channelSize*nbChannel;

							size += 1; //mDecimation
							size += 1; //mDecimation
						}
					}
				}
				else if(aSalvo instanceof ISalvoInvalid) {
					//Do nothing
				}
				else {
					throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
				}
			}
		}

		// If there is no data : return 0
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
		// The header size is taken for layout 13 and is fixed when the instance is built.
		FRAME_HEADER_SIZE  = FrameCharacterizer.getHeaderSize(13);
	}
}
