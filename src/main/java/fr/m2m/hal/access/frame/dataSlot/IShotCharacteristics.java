package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characteristics of one shot. Addresses are relative to the shot.
 */
public interface IShotCharacteristics {

	/**
	 * Kind of the data a salvo holds, in the order of the data slot record type codes (0, 1, 2).
	 */
	enum EnumShotType {
		GATE, TFM, ATFM
	}

	/**
	 * @return the shot size (bytes)
	 */
	int getShotSize();

	int getSampleCount();

	boolean hasShotStatistics();

	boolean hasChannelSaturationData();

	boolean hasSampleSaturationData();

	/**
	 * @return the shot duration (s)
	 */
	float extractShotDuration(ByteBuffer shotStatisticsData);

	/**
	 * @return true for high voltage (HV), false for low voltage (LV)
	 */
	boolean extractShotHVStatus(ByteBuffer shotStatisticsData);

	boolean hasGainInfo();

	int getGainDataAddress();

	int getGainDataSize();

	float extractGainAna(ByteBuffer gainData);

	float extractGainNum1(ByteBuffer gainData);

	float extractGainNum2(ByteBuffer gainData);

	IGateShotCharacteristics getGateShotCharacteristics();

	/**
	 * Gate part of a shot: channels, saturation, peak and signal gates.
	 */
	interface IGateShotCharacteristics {

		Set<Integer> getGateIds();

		Set<Integer> getSignalGateIds();

		Set<Integer> getPeakGateIds();

		SortedSet<Integer> getGateCompressionFactors(int gateId);

		boolean isGateSynchronized(int gateId);

		int getGateLength(int gateId);

		int getCompressedGateLength(int gateId, int compressionFactor);

		int getPeakGateAddress(int gateId);

		int getPeakGateSize(int gateId);

		int getPeakGateDataAddress(int gateId);

		int getPeakGateDataSize(int gateId);

		int getPeakGateCompressionFactor(int gateId);

		int getSignalGateAddress(int gateId, int compressionFactor);

		int getSignalGateSize(int gateId, int compressionFactor);

		int getSignalGateDataAddress(int gateId, int compressionFactor);

		int getSignalGateDataSize(int gateId, int compressionFactor);

		int getSignalGateCompressionFactor(int gateId, int compressionFactor);

		int extractSignalGateStart(int gateId, int compressionFactor, ByteBuffer signalData);

		float extractSignalValue(int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex);

		int extractPeakGateStart(int gateId, ByteBuffer peakData);

		float extractPeakValue(int gateId, ByteBuffer peakData);

		int extractPeakSampleIndex(int gateId, ByteBuffer peakData);

		boolean extractPeakValidity(int gateId, ByteBuffer peakData);

		boolean extractPeakNotDetected(int gateId, ByteBuffer peakData);

		boolean extractPeakSynchroLoss(int gateId, ByteBuffer peakData);

		int getChannelCount(int dataId);

		int getChannelCountAdress();

		int getChannelCountSize();

		int getChannelIdAdress();

		int getChannelIdSize();

		int getChannelSaturationDataAddress();

		int getChannelSaturationDataSize();

		int getSampleSaturationDataAddress();

		int getSampleSaturationDataSize();

		boolean extractChannelSaturation(int dataId, ByteBuffer channelSaturationData, int channelIndex);

		boolean extractSampleSaturation(int dataId, ByteBuffer sampleSaturationData, int sampleIndex);

		int getShotStatisticsDataAddress();

		int getShotStatisticsDataSize();
	}
}
