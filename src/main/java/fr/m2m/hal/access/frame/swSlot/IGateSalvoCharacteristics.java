/*
 * Gives access to one gate salvo of the software slot, keyed by shot index and gate id. Signal
 * gates also take a compression factor, and saturation and statistics blocks take a data id. The
 * address and size getters locate a block inside the salvo or shot, and the extract methods decode
 * values from a buffer holding such a block. Configuration queries such as gate ids, compression
 * factors and synchronization take no shot index.
 */
package fr.m2m.hal.access.frame.swSlot;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characteristics of a gate salvo of the software slot, by shot index. Addresses are relative to
 * the salvo for shots, and to the shot otherwise.
 */
public interface IGateSalvoCharacteristics extends ISalvoCharacteristics {

	/**
	 * Overrides the null default of ISalvoCharacteristics, so a non-null result tells a caller
	 * holding the base type that the salvo is a gate salvo and hands it this view without a cast.
	 */
	@Override
	default IGateSalvoCharacteristics getGateSalvoCharacteristics() {
		return this;
	}

	Set<Integer> getGateIds();

	Set<Integer> getSignalGateIds();

	Set<Integer> getPeakGateIds();

	int getPeakGateAddress(int shotIndex, int gateId);

	int getPeakGateCompressionFactor(int shotIndex, int gateId);

	int getPeakGateSize(int shotIndex, int gateId);

	int getPeakGateDataAddress(int shotIndex, int gateId);

	int getPeakGateDataSize(int shotIndex, int gateId);

	/**
	 * The compressionFactor argument picks one signal of the gate; getGateCompressionFactors lists
	 * the factors a gate has.
	 */
	int getSignalGateAddress(int shotIndex, int gateId, int compressionFactor);

	int getSignalGateSize(int shotIndex, int gateId, int compressionFactor);

	int getSignalGateCompressionFactor(int shotIndex, int gateId, int compressionFactor);

	int getSignalGateDataAddress(int shotIndex, int gateId, int compressionFactor);

	int getSignalGateDataSize(int shotIndex, int gateId, int compressionFactor);

	int extractGateSignalGateStart(int shotIndex, int gateId, int compressionFactor, ByteBuffer signalData);

	float extractGateSignalValue(int shotIndex, int gateId, int compressionFactor, ByteBuffer gateSignal, int sampleIndex);

	int extractGatePeakGateStart(int shotIndex, int gateId, ByteBuffer peakData);

	float extractGatePeakValue(int shotIndex, int gateId, ByteBuffer peakData);

	int extractGatePeakSampleIndex(int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakValidity(int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakNotDetected(int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakSynchroLoss(int shotIndex, int gateId, ByteBuffer peakData);

	boolean hasShotStatistics(int dataId);

	int getShotCount();

	/**
	 * A salvo-relative address of a block inside a shot is getShotAddress for that shot plus the
	 * shot-relative block address.
	 */
	int getShotAddress(int shotIndex);

	int getShotSize(int shotIndex);

	boolean extractChannelSaturation(int dataId, int shotIndex, ByteBuffer channelSaturationdataBuffer, int channelIndex);

	boolean extractSampleSaturation(int dataId, int shotIndex, ByteBuffer sampleSaturationDataBuffer, int sampleIndex);

	SortedSet<Integer> getGateCompressionFactors(int gateId);

	boolean isGateSynchronized(int gateId);

	/**
	 * Gate lengths are asked per shot, unlike the gate id sets and compression factors, which take
	 * only a gate id.
	 */
	int getGateLength(int shotIndex, int gateId);

	int getCompressedGateLength(int shotIndex, int gateId, int compressionFactor);

	int getSampleCount(int shotIndex);

	boolean isSaturationEnabled(int shotIndex);

	boolean hasChannelSaturationData(int dataId);

	int getChannelCount(int dataId);

	int getChannelCountAddress(int shotIndex);

	int getChannelCountSize(int shotIndex);

	int getChannelIdAddress(int shotIndex);

	int getChannelIdSize(int shotIndex);

	int getChannelSaturationDataAddress(int dataId, int shotIndex);

	int getChannelSaturationDataSize(int dataId, int shotIndex);

	boolean hasSampleSaturationData(int dataId);

	int getSampleSaturationDataAddress(int dataId, int shotIndex);

	int getSampleSaturationDataSize(int dataId, int shotIndex);

	int getShotStatisticsDataAddress(int dataId, int shotIndex);

	int getShotStatisticsDataSize(int dataId, int shotIndex);

	/**
	 * Takes a buffer holding the block that getShotStatisticsDataAddress and
	 * getShotStatisticsDataSize locate for the same shot.
	 */
	float extractShotDuration(int shotIndex, ByteBuffer buffer);

	boolean extractShotHVStatus(int shotIndex, ByteBuffer buffer);

	int getGainDataSize(int shotIndex);

	int getGainDataAddress(int shotIndex);

	/**
	 * The three gain decoders read the same block, the one located by getGainDataAddress and
	 * getGainDataSize for the shot.
	 */
	float extractGainAna(int shotIndex, ByteBuffer buffer);

	float extractGainNum1(int shotIndex, ByteBuffer buffer);

	float extractGainNum2(int shotIndex, ByteBuffer buffer);
}
