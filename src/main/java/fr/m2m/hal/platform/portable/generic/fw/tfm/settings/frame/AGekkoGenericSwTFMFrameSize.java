/*
 * Computes the byte sizes of a frame's blocks when software-side processing is added on top of a
 * firmware frame layout. The firmware block sizes come from the wrapped fwFrameSize: the FMC size
 * is always taken from it, and the shot size only when FrameProcessor.KEEP_FW_DATA_SLOT is set.
 * The software block size is computed here by walking every salvo in the settings and summing
 * fixed-width fields plus sample arrays. The autotest block is empty. tools is used only to turn a
 * gate length into a sample count.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame;

import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessor;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Set;

public abstract class AGekkoGenericSwTFMFrameSize extends AGenericFrameSize {
	//Constructor
	public AGekkoGenericSwTFMFrameSize(IPlatformTools _tools, IFrameSize _fwFrameSize) {
		// tools is needed for gate sample counts and fwFrameSize for the shot and FMC sizes;
		// neither is checked for null here.
		this.tools = _tools;
		this.fwFrameSize = _fwFrameSize;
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
		// When the firmware data slot is not kept, the frame carries no shot block at all, so 0 is
		// reported instead of the firmware size.
		return FrameProcessor.KEEP_FW_DATA_SLOT ? fwFrameSize.getShotBlockSize(_data) : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFMCBlockSize(IFullSettingsData _data) {
		return fwFrameSize.getFMCBlockSize(_data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSwBlockSize(IFullSettingsData _data) {
		// The cast throws ClassCastException if the settings are not the generic kind.
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric)_data;
		int size = 0;

		// Fourteen bytes of per-frame fields come before any salvo content.
		size += 4; //peaksensingNormValue
		size += 4; //currentPeaksThreshold
		size += 4; //cscanBScanEnablePeakOffset
		size += 2; //cscanBScanNbPeaksAroundThreshold

		// Every salvo adds 4 bytes of timestamps. A salvo that is neither TFM nor standard adds
		// only those 4 bytes.
		for(int salvoId = 0; salvoId < data.getSalvoes().size(); ++salvoId) {
			ISalvoBase salvoBase = data.getSalvoes().get(salvoId);
			size += 2; //frame id timestamp
			size += 2; //generic settings id timestamps
			if(salvoBase instanceof ISalvoTFM) {
				ISalvoTFM salvoTFM = (ISalvoTFM)salvoBase;
				size += 4; //gain definition
				size += 4; //initial gain
				size += 4; //time slot length
				size += 2; //nb images
				// Exactly one image block is counted per TFM salvo: 10 bytes of image fields plus
				// optional arrays.
				for(int imageId = 0; imageId < 1; ++imageId) {
					size += 2; //image id
					size += 2; //nb pixel x
					size += 2; //nb pixel y
					size += 2; //physical pixel x
					size += 2; //physical pixel y
					// Example: with 10 by 20 pixels, pixel data adds 2 + 10*20*2 = 402 bytes.
					if(salvoTFM.isPixelDataEnabled()) { //pixel data
						size += 2; //frame id timestamp
						size += salvoTFM.getPixelXCount()*salvoTFM.getPixelYCount()*DATA_AMPLITUDE_SIZE;
					}
					// Each echo adds two length-prefixed amplitude arrays. For 10 pixels in x this
					// is 2+20+2+20 = 44 bytes; the z echo uses the y pixel count instead.
					if(salvoTFM.isEchoDynXEnabled()) { //echo on dynamic x
						size += 2;
						size += salvoTFM.getPixelXCount()*DATA_AMPLITUDE_SIZE;
						size += 2;	// mbSkip
						size += salvoTFM.getPixelXCount()*DATA_AMPLITUDE_SIZE;
					}
					if(salvoTFM.isEchoDynZEnabled()) { //echo on dynamic z
						size += 2;
						size += salvoTFM.getPixelYCount()*DATA_AMPLITUDE_SIZE;
						size += 2;	// mbSkip
						size += salvoTFM.getPixelYCount()*DATA_AMPLITUDE_SIZE;
					}
				}
			}
			else if(salvoBase instanceof ISalvo) {
				ISalvo salvo = (ISalvo)salvoBase;
				// The sampling frequency is read once per salvo and shared by all its gates when
				// converting a gate length to a sample count.
				double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
				size += 2; //timeslot count

				// Each timeslot adds 22 bytes of fixed fields and a 2-byte marker, with its gates
				// in between.
				for(int i = 0; i < salvo.getTimeslotCount(); ++i) {
					size += 2; //mCurrentGain
					size += 2; //GateDecimation
					size += 4; //mMinBand
					size += 4; //mMaxBand
					size += 4; //mMaxLength
					size += 2; //mPointToAveragePerChannels
					size += 2; //mStartSkipPointAfterActive
					size += 2; //nbGate per active reception transducers
					for(IGate gate : salvo.getGates()) {
						// One sub-block is added per enabled decimation factor: 14 bytes plus the
						// samples. The gate length depends on the timeslot index i, so the same
						// gate can differ in size across timeslots.
						for(int decimationFactor : gate.getSignalEnabled()) {
							int gateSize = 0;
							gateSize += 2; //mDecimationLevel
							gateSize += 2; //mSkipPointWhenFull
							gateSize += 2; //mStartSkipPointAfterEmpty
							gateSize += 2; //mPointToAveragePerChannel
							gateSize += 2; //mPreAverage
							gateSize += 2; //mGateMinCurrent
							gateSize += 2; //mGateMaxCurrent
							int sampleCount = tools.computeGateSampleCount(samplingFrequency, gate.getLength(i), decimationFactor);
							gateSize += sampleCount*DATA_AMPLITUDE_SIZE;

							size += gateSize;
						}

						// A peak sub-block always holds one index sample, giving 12 + 2 = 14
						// bytes.
						if(gate.isPeakEnabled()) {
							int gateSize = 0;
							gateSize += 2; //mDecimationLevel
							gateSize += 2; //mSkipPointWhenFull
							gateSize += 2; //mStartSkipPointAfterEmpty
							gateSize += 2; //mPointToAveragePerChannel
							gateSize += 2; //mPreAverage
							gateSize += 2; //mGateMinCurrent/mGateMaxCurrent
							int sampleCount = 1;
							gateSize += sampleCount*DATA_INDEX_SIZE;

							size += gateSize;
						}
					}
					size += 2; //marker timestamp
				}
			}
		}
		size += 2;//_reserved

		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getAutotestBlockSize(IFullSettingsData _data) {
		return 0;
	}

	//Members
	private final IPlatformTools tools;
	/**
	 * Amplitude and index samples are each 2 bytes wide.
	 */
	private static final int DATA_AMPLITUDE_SIZE = 2;
	private static final int DATA_INDEX_SIZE = 2;

	private final int FRAME_HEADER_SIZE;
	{
		// The instance initializer runs before the constructor body, so the header size is fixed
		// for the instance as soon as it is built.
		FRAME_HEADER_SIZE  = FrameCharacterizer.getHeaderSize(13);
	}

	private final IFrameSize fwFrameSize;
}
