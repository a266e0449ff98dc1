/*
 * Describes one firmware slot of a frame, the data slot or the FMC slot, by salvo, shot, gate and
 * data keys. FrameCharacterizer builds one of each through DataSlotCharacterizerV13 from a view of
 * the frame bytes at the slot address and size given by the header. Every address here is relative
 * to the slot start, so its offset in the frame is the header's slot address plus that value. As
 * at frame level, the getters locate a part and the extract methods decode a buffer holding it;
 * unlike the frame interface, the TFM getters here take only a salvo id.
 */
package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characteristics of a firmware slot of a frame (data slot or FMC slot), by salvo id. Addresses
 * are relative to the slot.
 */
public interface IDataSlotCharacteristics {

	/**
	 * @return true when the frame has no such slot
	 */
	boolean isEmpty();

	/**
	 * @return true when the slot holds gain data
	 */
	boolean hasGainInfo();

	/**
	 * One depth per profile column, so columnIndex runs from 0 to the profile column count minus
	 * 1.
	 */
	float extractAtfmProfileCurveDepth(int salvoIndex, ByteBuffer profileCurveData, int columnIndex);

	/**
	 * The profile pixel block holds column count times row count values.
	 */
	float extractAtfmProfilePixelValue(int salvoIndex, ByteBuffer profilePixelData, int columnIndex, int rowIndex);

	/**
	 * The specimen H echo block holds one value per specimen column, then one row index per
	 * specimen column.
	 */
	int extractAtfmSpecimenHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	float extractAtfmSpecimenHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	float extractAtfmSpecimenPixelValue(int salvoIndex, ByteBuffer specimenPixelData, int columnIndex, int rowIndex);

	/**
	 * The specimen V echo block holds one value per specimen row, then one column index per
	 * specimen row.
	 */
	int extractAtfmSpecimenVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	float extractAtfmSpecimenVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	/**
	 * Channel saturation comes from a uint64 holding one bit per channel.
	 */
	boolean extractChannelSaturation(int salvoId, int dataId, int shotIndex, ByteBuffer channelSaturationdataBuffer, int channelIndex);

	/**
	 * A gate shot holds its gains at +6 and a TFM record at +16, each as three values in
	 * hundredths of a dB.
	 */
	float extractGainAna(int salvoIndex, int shotIndex, ByteBuffer gainData);

	float extractGainNum1(int salvoIndex, int shotIndex, ByteBuffer gainData);

	float extractGainNum2(int salvoIndex, int shotIndex, ByteBuffer gainData);

	int extractGatePeakGateStart(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	/**
	 * Reads bit 2 of the peak flags; bit 1 is validity and bit 3 synchro loss.
	 */
	boolean extractGatePeakNotDetected(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	int extractGatePeakSampleIndex(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakSynchroLoss(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakValidity(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	float extractGatePeakValue(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	/**
	 * The gate start is the uint16 at +2 of the signal data; the sample count at +6 bounds
	 * sampleIndex.
	 */
	int extractGateSignalGateStart(int salvoIndex, int shotIndex, int gateId, int compressionFactor, ByteBuffer signalData);

	float extractGateSignalValue(int salvoIndex, int shotIndex, int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex);

	/**
	 * One bit per sample, after the uint64 of channel bits.
	 */
	boolean extractSampleSaturation(int salvoId, int dataId, int shotIndex, ByteBuffer sampleSaturationDataBuffer, int sampleIndex);

	/**
	 * Duration comes from bits 0-30 of the shot statistics in microseconds, with bit 31 as the
	 * high-voltage status.
	 */
	float extractShotDuration(int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer);

	boolean extractShotHVStatus(int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer);

	int extractTfmHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	float extractTfmHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	/**
	 * Row major over X columns: with X = 10, column 3 of row 2 is value 23.
	 */
	float extractTfmPixelValue(int salvoIndex, ByteBuffer pixelData, int columnIndex, int rowIndex);

	int extractTfmVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	float extractTfmVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	/**
	 * ATFM addresses and sizes have meaning only when the matching has method is true.
	 */
	int getAtfmHEchoDataAddress(int salvoIndex);

	int getAtfmHEchoDataSize(int salvoIndex);

	int getAtfmProfileColumnCount(int salvoIndex);

	int getAtfmProfileCurveDataAddress(int salvoIndex);

	int getAtfmProfileCurveDataSize(int salvoIndex);

	int getAtfmProfilePixelDataAddress(int salvoIndex);

	int getAtfmProfilePixelDataSize(int salvoIndex);

	int getAtfmProfileRowCount(int salvoIndex);

	int getAtfmSpecimenColumnCount(int salvoIndex);

	int getAtfmSpecimenPixelDataAddress(int salvoIndex);

	int getAtfmSpecimenPixelDataSize(int salvoIndex);

	int getAtfmSpecimenRowCount(int salvoIndex);

	int getAtfmVEchoDataAddress(int salvoIndex);

	int getAtfmVEchoDataSize(int salvoIndex);

	/**
	 * A gate shot stores its channel count at +12 and its channel id at +14.
	 */
	int getChannelCount(int salvoId, int dataId);

	int getChannelCountAddress(int salvoId, int shotIndex);

	int getChannelCountSize(int salvoId, int shotIndex);

	int getChannelIdAddress(int salvoId, int shotIndex);

	int getChannelIdSize(int salvoId, int shotIndex);

	int getChannelSaturationDataAddress(int salvoId, int dataId, int shotIndex);

	int getChannelSaturationDataSize(int salvoId, int dataId, int shotIndex);

	int getCompressedGateLength(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getGainDataAddress(int salvoId, int shotIndex);

	int getGainDataSize(int salvoId, int shotIndex);

	SortedSet<Integer> getGateCompressionFactors(int salvoIndex, int gateId);

	/**
	 * Both peak and signal gates; bit 0 of a gate's data flags is 1 for a peak gate and 0 for a
	 * signal gate.
	 */
	Set<Integer> getGateIds(int salvoId);

	int getGateLength(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateAddress(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateCompressionFactor(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateDataAddress(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateDataSize(int salvoIndex, int shotIndex, int gateId);

	Set<Integer> getPeakGateIds(int salvoIndex);

	int getPeakGateSize(int salvoIndex, int shotIndex, int gateId);

	/**
	 * The gate id this gate is synchronized on, or -1 for none.
	 */
	int getPeakGateSynchro(int salvoIndex, int shotIndex, int gateId);

	int getSalvoCount();

	/**
	 * Read as a uint16 at +4 of a gate shot record.
	 */
	int getSampleCount(int salvoIndex, int shotIndex);

	int getSampleSaturationDataAddress(int salvoId, int dataId, int shotIndex);

	int getSampleSaturationDataSize(int salvoId, int dataId, int shotIndex);

	/**
	 * Records follow a 22-byte preamble back to back, so the first one starts at slot offset 22.
	 */
	int getShotAddress(int salvoIndex, int shotIndex);

	int getShotCount(int salvoIndex);

	int getShotSize(int salvoIndex, int shotIndex);

	int getShotStatisticsDataAddress(int salvoId, int dataId, int shotIndex);

	int getShotStatisticsDataSize(int salvoId, int dataId, int shotIndex);

	/**
	 * Taken from the record type at +2 of a salvo's record.
	 */
	IShotCharacteristics.EnumShotType getShotType(int salvoId);

	int getSignalGateAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateCompressionFactor(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateDataAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateDataSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	Set<Integer> getSignalGateIds(int salvoIndex);

	int getSignalGateSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateSynchro(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	/**
	 * Column count X sits at +22 of a TFM record and row count Z at +24.
	 */
	int getTfmColumnCount(int salvoId);

	int getTfmHEchoDataAddress(int salvoId);

	int getTfmHEchoDataSize(int salvoId);

	/**
	 * The pixel block spans [+24, +26 + 2XZ) of the record: X = 10 and Z = 20 give 402 bytes.
	 */
	int getTfmPixelDataAddress(int salvoId);

	int getTfmPixelDataSize(int salvoId);

	int getTfmRowCount(int salvoId);

	int getTfmVEchoDataAddress(int salvoId);

	int getTfmVEchoDataSize(int salvoId);

	boolean hasAtfmProfileCurve(int salvoIndex);

	boolean hasAtfmProfilePixelData(int salvoIndex);

	boolean hasAtfmSpecimenHEcho(int salvoIndex);

	boolean hasAtfmSpecimenPixelData(int salvoIndex);

	boolean hasAtfmSpecimenVEcho(int salvoIndex);

	boolean hasChannelSaturationData(int salvoId, int dataId);

	boolean hasSampleSaturationData(int salvoId, int dataId);

	boolean hasShotStatistics(int salvoId, int dataId);

	boolean hasTfmHEcho(int salvoId);

	boolean hasTfmPixelData(int salvoId);

	boolean hasTfmVEcho(int salvoId);

	boolean isGateSynchronized(int salvoIndex, int gateId);

	/**
	 * Bit 0 of the gate shot flags at +18.
	 */
	boolean isSaturationEnabled(int salvoIndex, int shotIndex);

	/**
	 * Each FMC channel has a 20-byte header whose uint16 at +12 gives its sample count n, then n
	 * samples.
	 */
	float extractFmcSignalValue(int salvoIndex, int shotIndex, int channelIndex, ByteBuffer signalData, int sampleIndex);

	/**
	 * Read at +18 of an FMC shot, after the emitter channel at +16.
	 */
	int getFmcChannelCount(int salvoIndex, int shotIndex);

	int getFmcLength(int salvoIndex, int shotIndex);

	/**
	 * The signal address is the channel's header; its data address is past those 20 bytes.
	 */
	int getFmcSignalAddress(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalDataAddress(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalDataSize(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalSize(int salvoIndex, int shotIndex, int channelIndex);
}
