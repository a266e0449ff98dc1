package fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.IGateSalvoCharacteristics;
import fr.m2m.hal.access.frame.v13.dataSlotCharacterizerV13.GateShotCharacterizerV13;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Gate salvo characterizer for v1.3 frame format, exposing gate related info of each shot.
 */
public class GateSalvoCharacterizerV13 extends ACharacterizer implements IGateSalvoCharacteristics {
	/** salvo Id */
	private int salvoId;
	/** salvo size (bytes) */
	private int salvoSize;
	/** shot address in the buffer (bytes) */
	private Integer[] shotAddress;
	/** shot info <shotIndex, info> */
	private IShotCharacteristics[] shotInfo;

	/**
	 * @param salvo salvo data buffer (start at salvo id)
	 * @param saturationEnabled
	 * 
	 * @return Characterized salvo
	 */
	public static GateSalvoCharacterizerV13 characterizeSalvo(final ByteBuffer salvo, final boolean saturationEnabled) {
		GateSalvoCharacterizerV13 characterizer = new GateSalvoCharacterizerV13();
		// Reads use absolute indices, so the buffer position is left unchanged. Every address
		// stored here is relative to this starting position.
		int begin = salvo.position();

		int position = begin;
		// getShort reads a signed 16-bit value in the buffer's byte order, so ids above 0x7FFF
		// come out negative.
		characterizer.salvoId = salvo.getShort(position); // 2 bytes
		position += 2;
		int type = salvo.getShort(position); // 2 bytes
		position += 2;
		// Only type 0 is accepted here; any other value throws IllegalStateException before any
		// shot is read.
		if (type != 0) {
			throw new IllegalStateException();
		}
		// The shot count is signed. A negative value makes the allocation below throw
		// NegativeArraySizeException. Zero yields empty arrays, after which every method reading
		// shot 0 throws ArrayIndexOutOfBoundsException.
		int shotCount = salvo.getShort(position); // 2 bytes
		position += 2;

		characterizer.shotAddress = new Integer[shotCount];
		characterizer.shotInfo = new IShotCharacteristics[shotCount];
		for (int shot = 0; shot < shotCount; shot++) {
			// The address is recorded before the position advances, so it points at the shot
			// start. The first shot sits right after the 6-byte header, at address 6.
			characterizer.shotAddress[shot] = position - begin;
			// characterize shot
			IShotCharacteristics shotCharacteristics =
					   GateShotCharacterizerV13.characterizeSwShot(subBufferView(salvo, position), saturationEnabled);
			characterizer.shotInfo[shot] = shotCharacteristics;
			// Shots are packed back to back, so the next shot starts where this one ends. The size
			// comes from the shot's own characteristics, not from a header field.
			position += shotCharacteristics.getShotSize();
		}
		// The size is the header plus all shots: two shots of 100 and 120 bytes give addresses 6
		// and 106 and a salvo size of 226.
		characterizer.salvoSize = position - begin;

		return characterizer;
	}

	/**
	 * @return The salvo size
	 */
	@Override
	public int getSalvoSize() {
		return this.salvoSize;
	}

	/**
	 * @return salvo id
	 */
	@Override
	public Integer getSalvoId() {
		return this.salvoId;
	}

	/**
	 * It is assumed that gate configuration is the same for every shot.
	 * 
	 * @return all gate Ids
	 */
	@Override
	public Set<Integer> getGateIds() {
		// Reads shot 0 only, so with zero shots this throws ArrayIndexOutOfBoundsException.
		return this.shotInfo[0].getGateShotCharacteristics().getGateIds();
	}

	/**
	 * It is assumed that gate configuration is the same for every shot.
	 * 
	 * @return all gate Ids where signal gate data is present
	 */
	@Override
	public Set<Integer> getSignalGateIds() {
		return this.shotInfo[0].getGateShotCharacteristics().getSignalGateIds();
	}

	/**
	 * It is assumed that gate configuration is the same for every shot.
	 * 
	 * @return all gate Ids where peak gate data is present
	 */
	@Override
	public Set<Integer> getPeakGateIds() {
		return this.shotInfo[0].getGateShotCharacteristics().getPeakGateIds();
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * 
	 * @return peak gate address
	 */
	@Override
	public int getPeakGateAddress(final int shotIndex, final int gateId) {
		// Per-shot accessors do no range check. A shotIndex outside 0 to getShotCount() - 1 throws
		// ArrayIndexOutOfBoundsException, and gateId is passed on unchanged to that shot.
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getPeakGateAddress(gateId);
	}

	/**
	 * Peak gate values are keyed only by shot and gate; unlike signal gates, they take no
	 * compression factor.
	 */
	@Override
	public int getPeakGateCompressionFactor(final int shotIndex, final int gateId) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getPeakGateCompressionFactor(gateId);
	}

	@Override
	public int getPeakGateSize(final int shotIndex, final int gateId) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getPeakGateSize(gateId);
	}

	@Override
	public int getPeakGateDataAddress(final int shotIndex, final int gateId) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getPeakGateDataAddress(gateId);
	}

	@Override
	public int getPeakGateDataSize(final int shotIndex, final int gateId) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getPeakGateDataSize(gateId);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param compressionFactor compression factor
	 * 
	 * @return signal gate address
	 */
	@Override
	public int getSignalGateAddress(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getSignalGateAddress(gateId, compressionFactor);
	}

	/**
	 * Signal gate values also depend on the compression factor. The factors a gate offers come
	 * from getGateCompressionFactors, which reads shot 0 only.
	 */
	@Override
	public int getSignalGateSize(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getSignalGateSize(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateCompressionFactor(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics()
				   .getSignalGateCompressionFactor(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataAddress(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics()
				   .getSignalGateDataAddress(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataSize(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getSignalGateDataSize(gateId, compressionFactor);
	}

	/**
	 * @param shotIndex Shot index (starts at 0)
	 * @param gateId Gate id
	 * @param compressionFactor compression factor
	 * @param signalData gate data to evaluate
	 * 
	 * @return signal gate data start
	 */
	@Override
	public int extractGateSignalGateStart(final int shotIndex, final int gateId, final int compressionFactor,
			final ByteBuffer signalData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics()
				   .extractSignalGateStart(gateId, compressionFactor, signalData);
	}

	/**
	 * @param shotIndex Shot index (starts at 0)
	 * @param gateId Gate id
	 * @param compressionFactor compression factor
	 * @param gateSignal gate data to evaluate
	 * @param sampleIndex sample index (starts at 0)
	 * 
	 * @return sample data value
	 */
	@Override
	public float extractGateSignalValue(final int shotIndex, final int gateId, final int compressionFactor,
			final ByteBuffer gateSignal, final int sampleIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractSignalValue(gateId, compressionFactor, gateSignal, sampleIndex);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer
	 * 
	 * @return gate peak start
	 */
	@Override
	public int extractGatePeakGateStart(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakGateStart(gateId, peakData);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer (must correspond to the shot)
	 * 
	 * @return gate peak value
	 */
	@Override
	public float extractGatePeakValue(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakValue(gateId, peakData);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer
	 * 
	 * @return gate peak sample index
	 */
	@Override
	public int extractGatePeakSampleIndex(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakSampleIndex(gateId, peakData);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer
	 * 
	 * @return gate peak validity
	 */
	@Override
	public boolean extractGatePeakValidity(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakValidity(gateId, peakData);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer
	 * 
	 * @return gate peak not detected
	 */
	@Override
	public boolean extractGatePeakNotDetected(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakNotDetected(gateId, peakData);
	}

	/**
	 * @param shotIndex shot index (starts at 0)
	 * @param gateId gate id
	 * @param peakData peak value data buffer
	 * 
	 * @return gate peak synchronization loss
	 */
	@Override
	public boolean extractGatePeakSynchroLoss(final int shotIndex, final int gateId, final ByteBuffer peakData) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().extractPeakSynchroLoss(gateId, peakData);
	}

	/**
	 * @param dataId Not used
	 * 
	 * @return True if shot statistics are present
	 */
	@Override
	public boolean hasShotStatistics(final int dataId) {
		// dataId is ignored, and presence is taken from shot 0 for the whole salvo.
		return this.shotInfo[0].hasShotStatistics();
	}

	/**
	 * @return The number of shot
	 */
	@Override
	public int getShotCount() {
		return this.shotInfo.length;
	}

	/**
	 * @param shotIndex shot (starts at 0)
	 * 
	 * @return The shot address
	 */
	@Override
	public int getShotAddress(final int shotIndex) {
		// The address is relative to the salvo start, so add the buffer position at
		// characterization time to get an absolute index. getShotAddress(i + 1) equals
		// getShotAddress(i) + getShotSize(i).
		return this.shotAddress[shotIndex];
	}

	/**
	 * @param shotIndex shot (starts at 0)
	 * 
	 * @return The specified shot size in bytes
	 */
	@Override
	public int getShotSize(final int shotIndex) {
		return this.shotInfo[shotIndex].getShotSize();
	}

	/**
	 * @param dataId data id
	 * @param shotIndex shot number
	 * @param channelSaturationdataBuffer channel saturation data buffer
	 * @param channelIndex channel index
	 * 
	 * @return channel saturation
	 */
	@Override
	public boolean extractChannelSaturation(final int dataId, final int shotIndex,
			final ByteBuffer channelSaturationdataBuffer, final int channelIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics()
				   .extractChannelSaturation(dataId, channelSaturationdataBuffer, channelIndex);
	}

	/**
	 * @param dataId data id
	 * @param shotIndex shot number
	 * @param sampleSaturationDataBuffer sample saturation data buffer (must correspond to the shot)
	 * @param sampleIndex sample index
	 * 
	 * @return sample saturation
	 */
	@Override
	public boolean extractSampleSaturation(final int dataId, final int shotIndex,
			final ByteBuffer sampleSaturationDataBuffer, final int sampleIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics()
				   .extractSampleSaturation(dataId, sampleSaturationDataBuffer, sampleIndex);
	}

	/**
	 * @param gateId gate id
	 * 
	 * @return compression factors available for this gate id
	 */
	@Override
	public SortedSet<Integer> getGateCompressionFactors(final int gateId) {
		// Only shot 0's gate configuration is consulted, here and in isGateSynchronized.
		return this.shotInfo[0].getGateShotCharacteristics().getGateCompressionFactors(gateId);
	}

	/**
	 * @param gateId gate id
	 * 
	 * @return gate synchronization state
	 */
	@Override
	public boolean isGateSynchronized(final int gateId) {
		return this.shotInfo[0].getGateShotCharacteristics().isGateSynchronized(gateId);
	}

	/**
	 * @param gateId gate id
	 * 
	 * @return gate signal length
	 */
	@Override
	public int getGateLength(final int shotIndex, final int gateId) {
		// Unlike the gate id sets and compression factors, lengths are read from the requested
		// shot.
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getGateLength(gateId);
	}

	/**
	 * @param gateId gate id
	 * @param compressionFactor compression factor
	 * 
	 * @return gate compressed signal length
	 */
	@Override
	public int getCompressedGateLength(final int shotIndex, final int gateId, final int compressionFactor) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getCompressedGateLength(gateId, compressionFactor);
	}

	/**
	 * @param shotIndex Shot index starting at 0
	 * 
	 * @return The number of sample
	 */
	@Override
	public int getSampleCount(final int shotIndex) {
		return this.shotInfo[shotIndex].getSampleCount();
	}

	/**
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return always false
	 */
	@Override
	public boolean isSaturationEnabled(final int shotIndex) {
		return false;
	}

	/**
	 * @param dataId Not used
	 * 
	 * @return True if channel saturation data is present
	 */
	@Override
	public boolean hasChannelSaturationData(final int dataId) {
		return this.shotInfo[0].hasChannelSaturationData();
	}

	/**
	 * @param dataId Data id
	 * 
	 * @return Channel count
	 */
	@Override
	public int getChannelCount(final int dataId) {
		// dataId is forwarded, but only shot 0 is consulted.
		return this.shotInfo[0].getGateShotCharacteristics().getChannelCount(dataId);
	}

	/**
	 * The channel count and channel id field positions are read from the requested shot, not from
	 * shot 0.
	 */
	@Override
	public int getChannelCountAddress(final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelCountAdress();
	}

	@Override
	public int getChannelCountSize(final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelCountSize();
	}

	@Override
	public int getChannelIdAddress(final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelIdAdress();
	}

	@Override
	public int getChannelIdSize(final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelIdSize();
	}

	/**
	 * @param dataId The data Id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Channel saturation data address
	 */
	@Override
	public int getChannelSaturationDataAddress(final int dataId, final int shotIndex) {
		// dataId is not passed on; the address comes from the shot's gate characteristics alone.
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelSaturationDataAddress();
	}

	/**
	 * @param dataId Data Id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Channel saturation data size in bytes
	 */
	@Override
	public int getChannelSaturationDataSize(final int dataId, final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getChannelSaturationDataSize();
	}

	/**
	 * @param dataId Not used
	 * 
	 * @return True if sample saturation data is present
	 */
	@Override
	public boolean hasSampleSaturationData(final int dataId) {
		return this.shotInfo[0].hasSampleSaturationData();
	}

	/**
	 * @param dataId Data id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Sample saturation data address
	 */
	@Override
	public int getSampleSaturationDataAddress(final int dataId, final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getSampleSaturationDataAddress();
	}

	/**
	 * @param dataId  Data id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Sample saturation data size in bytes
	 */
	@Override
	public int getSampleSaturationDataSize(final int dataId, final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getSampleSaturationDataSize();
	}

	/**
	 * @param dataId Data id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Shot statistics address
	 */
	@Override
	public int getShotStatisticsDataAddress(final int dataId, final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getShotStatisticsDataAddress();
	}

	/**
	 * @param dataId Data id (not used)
	 * @param shotIndex Shot index (starts at 0)
	 * 
	 * @return Shot statistics size
	 */
	@Override
	public int getShotStatisticsDataSize(final int dataId, final int shotIndex) {
		return this.shotInfo[shotIndex].getGateShotCharacteristics().getShotStatisticsDataSize();
	}

	/**
	 * @param shotIndex Shot index (starts at 0)
	 * @param buffer Shot statistics buffer, must reference the correct shot
	 * 
	 * @return shot duration
	 */
	@Override
	public float extractShotDuration(final int shotIndex, final ByteBuffer buffer) {
		// The buffer must start at the requested shot's statistics data, which that shot's
		// characteristics decode.
		return this.shotInfo[shotIndex].extractShotDuration(buffer);
	}

	/**
	 * @param shotIndex Shot index (starts at 0)
	 * @param buffer Shot statistics buffer, must reference the correct shot
	 * 
	 * @return shot voltage status, true for high voltage (HV), false for low voltage (LV)
	 */
	@Override
	public boolean extractShotHVStatus(final int shotIndex, final ByteBuffer buffer) {
		return this.shotInfo[shotIndex].extractShotHVStatus(buffer);
	}

	/**
	 * @return whether this charac embeds gains data or not
	 */
	@Override
	public boolean hasGainData() {
		// Gain presence is taken from shot 0, while the gain size, address and values below are
		// read per shot.
		return shotInfo[0].hasGainInfo();
	}

	/**
	 * @param shotIndex shot index (starting at 0)
	 * 
	 * @return gain data size
	 */
	@Override
	public int getGainDataSize(final int shotIndex) {
		return shotInfo[shotIndex].getGainDataSize();
	}

	/**
	 * @param shotIndex shot index (starting at 0)
	 * 
	 * @return gain data address
	 */
	@Override
	public int getGainDataAddress(final int shotIndex) {
		return shotInfo[shotIndex].getGainDataAddress();
	}

	/**
	 * @param shotIndex shot index (starting at 0)
	 * @param buffer buffer with shot gain data
	 * 
	 * @return analog gain
	 */
	@Override
	public float extractGainAna(final int shotIndex, final ByteBuffer buffer) {
		return shotInfo[shotIndex].extractGainAna(buffer);
	}

	/**
	 * @param shotIndex shot index (starting at 0)
	 * @param buffer buffer with shot gain data
	 * 
	 * @return numerical gain 1
	 */
	@Override
	public float extractGainNum1(final int shotIndex, final ByteBuffer buffer) {
		return shotInfo[shotIndex].extractGainNum1(buffer);
	}

	/**
	 * @param shotIndex shot index (starting at 0)
	 * @param buffer buffer with shot gain data
	 * 
	 * @return numerical gain 2
	 */
	@Override
	public float extractGainNum2(final int shotIndex, final ByteBuffer buffer) {
		return shotInfo[shotIndex].extractGainNum2(buffer);
	}
}
