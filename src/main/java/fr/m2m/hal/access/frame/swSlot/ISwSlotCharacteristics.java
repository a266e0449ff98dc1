/*
 * Gives flat access to the software slot of a frame. Each method takes the salvo id first, then
 * the shot index, gate id, compression factor, data id or image id that the per-salvo interfaces
 * take. Its method names match those of IGateSalvoCharacteristics, ITfmSalvoCharacteristics and
 * IImageCharacteristics. Salvo ids come from getSalvoIds, and getShotType gives the kind of each
 * salvo. Blocks are located with address and size getters, and the extract methods decode a buffer
 * holding such a block.
 */
package fr.m2m.hal.access.frame.swSlot;

import fr.m2m.hal.access.frame.EDataFormat;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characteristics of the software slot of a frame, by salvo id. Addresses are relative to the
 * software slot, except getShotAddress which is relative to its salvo.
 */
public interface ISwSlotCharacteristics {

	/**
	 * @return true when the frame has no software slot
	 */
	boolean isEmpty();

	/**
	 * These ids are the keys every other method expects as salvo id; the Set type promises no
	 * iteration order.
	 */
	Set<Integer> getSalvoIds();

	/**
	 * Relative to the software slot; a shot's slot-relative address is this value plus
	 * getShotAddress for the same salvo and shot.
	 */
	int getSalvoAddress(int salvoId);

	IShotCharacteristics.EnumShotType getShotType(int salvoId);

	/**
	 * Frame statistics form one block for the whole slot, so these three methods take no salvo id.
	 * The block to pass to extractFrameGenerationDuration is the getFrameStatisticsDataSize bytes
	 * at getFrameStatisticsDataAddress.
	 */
	boolean hasFrameStatistics();

	int getFrameStatisticsDataAddress();

	int getFrameStatisticsDataSize();

	/**
	 * @return the software generation duration of the frame (s)
	 */
	float extractFrameGenerationDuration(ByteBuffer frameStatisticsBuffer);

	/**
	 * The overloads without a shot index match the per-salvo gain of ITfmSalvoCharacteristics, and
	 * those with one match the per-shot gain of IGateSalvoCharacteristics.
	 */
	boolean hasGainData(int aSalvoId);

	int getGainDataAddress(int aSalvoId);

	int getGainDataSize(int aSalvoId);

	int getGainDataAddress(int aSalvoId, int aShotIndex);

	int getGainDataSize(int aSalvoId, int aShotIndex);

	Set<Integer> getGateIds(int aSalvoId);

	Set<Integer> getSignalGateIds(int aSalvoId);

	Set<Integer> getPeakGateIds(int aSalvoId);

	int getShotAddress(int aSalvoId, int aShotIndex);

	int getShotSize(int aSalvoId, int aShotIndex);

	/**
	 * Reads one channel's flag from a buffer holding the block that
	 * getChannelSaturationDataAddress and getChannelSaturationDataSize locate for the same salvo,
	 * data id and shot.
	 */
	boolean extractChannelSaturation(int aSalvoId, int aDataId, int aShotIndex, ByteBuffer aChannelSaturationdataContainer, int aChannelIndex);

	boolean extractSampleSaturation(int aSalvoId, int aDataId, int aShotIndex, ByteBuffer aSampleSaturationDataContainer, int aSampleIndex);

	SortedSet<Integer> getGateCompressionFactors(int aSalvoId, int aGateId);

	boolean isGateSynchronized(int aSalvoId, int aGateId);

	int getGateLength(int aSalvoId, int aShotIndex, int aGateId);

	int getCompressedGateLength(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int getSampleCount(int aSalvoId, int aShotIndex);

	boolean isSaturationEnabled(int aSalvoId, int aShotIndex);

	boolean hasChannelSaturationData(int aSalvoId, int aDataId);

	int getChannelCount(int aSalvoId, int aDataId);

	int getChannelCountAddress(int aSalvoId, int aShotIndex);

	int getChannelCountSize(int aSalvoId, int aShotIndex);

	int getChannelIdAddress(int aSalvoId, int aShotIndex);

	int getChannelIdSize(int aSalvoId, int aShotIndex);

	int getChannelSaturationDataAddress(int aSalvoId, int aDataId, int aShotIndex);

	int getChannelSaturationDataSize(int aSalvoId, int aDataId, int aShotIndex);

	boolean hasSampleSaturationData(int aSalvoId, int aDataId);

	int getSampleSaturationDataAddress(int aSalvoId, int aDataId, int aShotIndex);

	int getSampleSaturationDataSize(int aSalvoId, int aDataId, int aShotIndex);

	/**
	 * Peak and signal gate methods mirror IGateSalvoCharacteristics with the salvo id added; the
	 * signal gate methods also take the compression factor that picks the signal.
	 */
	int getPeakGateAddress(int aSalvoId, int aShotIndex, int aGateId);

	int getPeakGateSize(int aSalvoId, int aShotIndex, int aGateId);

	int getPeakGateCompressionFactor(int aSalvoId, int aShotIndex, int aGateId);

	int getPeakGateDataAddress(int aSalvoId, int aShotIndex, int aGateId);

	int getPeakGateDataSize(int aSalvoId, int aShotIndex, int aGateId);

	int getSignalGateAddress(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int getSignalGateSize(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int getSignalGateCompressionFactor(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int getSignalGateDataAddress(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int getSignalGateDataSize(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor);

	int extractGateSignalGateStart(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor, ByteBuffer aSignalData);

	float extractGateSignalValue(int aSalvoId, int aShotIndex, int aGateId, int aCompressionFactor, ByteBuffer aSignalData, int aSampleIndex);

	int extractGatePeakGateStart(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	float extractGatePeakValue(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	int extractGatePeakSampleIndex(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	boolean extractGatePeakValidity(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	boolean extractGatePeakNotDetected(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	boolean extractGatePeakSynchroLoss(int aSalvoId, int aShotIndex, int aGateId, ByteBuffer aPeakData);

	int getShotCount(int aSalvoId);

	/**
	 * The image methods mirror IImageCharacteristics, keyed by salvo id and by an image id taken
	 * from this set for that salvo.
	 */
	Set<Integer> getImageIds(int aSalvoId);

	int getImageAddress(int aSalvoId, int aImageId);

	int getImageSize(int aSalvoId, int aImageId);

	int getColumnCount(int aSalvoId, int aImageId);

	int getRowCount(int aSalvoId, int aImageId);

	boolean hasPixelData(int aSalvoId, int aImageId);

	boolean hasHEcho(int aSalvoId, int aImageId);

	boolean hasVEcho(int aSalvoId, int aImageId);

	boolean hasImageStatistics(int aSalvoId, int aImageId);

	boolean hasShotStatistics(int aSalvoId, int aDataId);

	int getShotStatisticsDataAddress(int aSalvoId, int aDataId, int aShotIndex);

	int getShotStatisticsDataSize(int aSalvoId, int aDataId, int aShotIndex);

	int getImageStatisticsDataAddress(int aSalvoId, int aImageId);

	int getImageStatisticsDataSize(int aSalvoId, int aImageId);

	int getPixelDataAddress(int aSalvoId, int aImageId);

	int getPixelDataSize(int aSalvoId, int aImageId);

	EDataFormat getPixelDataFormat(int aSalvoId, int aImageId);

	int getHEchoDataAddress(int aSalvoId, int aImageId);

	int getHEchoDataSize(int aSalvoId, int aImageId);

	EDataFormat getHEchoValueDataFormat(int aSalvoId, int aImageId);

	EDataFormat getHEchoIndexDataFormat(int aSalvoId, int aImageId);

	int getVEchoDataAddress(int aSalvoId, int aImageId);

	int getVEchoDataSize(int aSalvoId, int aImageId);

	EDataFormat getVEchoValueDataFormat(int aSalvoId, int aImageId);

	EDataFormat getVEchoIndexDataFormat(int aSalvoId, int aImageId);

	/**
	 * Salvo-level gain decoders take the buffer found with getGainDataAddress(int) and
	 * getGainDataSize(int); the overloads with a shot index below pair with the per-shot getters.
	 */
	float extractGainAna(int aSalvoId, ByteBuffer aGainData);

	float extractGainNum1(int aSalvoId, ByteBuffer aGainData);

	float extractGainNum2(int aSalvoId, ByteBuffer aGainData);

	float extractGainAna(int aSalvoId, int aShotIndex, ByteBuffer aGainData);

	float extractGainNum1(int aSalvoId, int aShotIndex, ByteBuffer aGainData);

	float extractGainNum2(int aSalvoId, int aShotIndex, ByteBuffer aGainData);

	float extractImageDuration(int aSalvoId, int aImageId, ByteBuffer aImageStatisticsBuffer);

	boolean extractImageHVStatus(int aSalvoId, int aImageId, ByteBuffer aImageStatisticsBuffer);

	/**
	 * The column and row indexes address one pixel of the image whose dimensions getColumnCount
	 * and getRowCount give.
	 */
	float extractPixelValue(int aSalvoId, int aImageId, ByteBuffer aPixelData, int aColumnIndex, int aRowIndex);

	float extractHEchoValue(int aSalvoId, int aImageId, ByteBuffer aHEchoData, int aColumnIndex);

	int extractHEchoRowIndex(int aSalvoId, int aImageId, ByteBuffer aHEchoData, int aColumnIndex);

	float extractVEchoValue(int aSalvoId, int aImageId, ByteBuffer aVEchoData, int aRowIndex);

	int extractVEchoColumnIndex(int aSalvoId, int aImageId, ByteBuffer aVEchoData, int aRowIndex);

	/**
	 * Reads from a buffer holding the block located by getShotStatisticsDataAddress and
	 * getShotStatisticsDataSize, for salvos where hasShotStatistics is true.
	 */
	float extractShotDuration(int aSalvoId, int aDataId, int aShotIndex, ByteBuffer aShotStatisticsBuffer);

	boolean extractShotHVStatus(int aSalvoId, int aDataId, int aShotIndex, ByteBuffer aShotStatisticsBuffer);
}
