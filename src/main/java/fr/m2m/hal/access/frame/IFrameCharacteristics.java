/*
 * Describes one frame for readers: each address and size getter locates a part of the frame in
 * bytes from the frame start, and each extract method decodes values from a buffer holding that
 * part's bytes. A reader first asks a has method whether an optional part is present, then reads
 * its address and size, slices those bytes and passes them to the matching extract method with the
 * same salvo, shot, gate or data keys. For versions 12 and 13,
 * FrameCharacterizer.characterizeFrame returns the implementation, built from separate header,
 * data slot, FMC slot, max slot, footer and software slot characteristics.
 */
package fr.m2m.hal.access.frame;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characteristics of one frame: where each part lies (addresses from the frame start, sizes in
 * bytes) and how to decode the values read there.
 */
public interface IFrameCharacteristics {

	/**
	 * For frames handled by FrameCharacterizer this is 12 or 13; its header size lookup throws
	 * HALInvalidDataException for any other version.
	 */
	int getFrameVersion();

	int getFrameSize();

	int getFrameId();

	int getSettingsMajorId();

	int getSettingsMinorId();

	/**
	 * Count of values in the coder data; extractCoderValue takes a coderIndex from 0 up to this
	 * count minus 1.
	 */
	int getCodeurCount();

	int getCoderDataAddress();

	int getCoderDataSize();

	/**
	 * Slot positions come from the header, where an absent slot has address and size 0, so check
	 * the size before slicing a slot.
	 */
	int getDataSlotAddress();

	int getDataSlotSize();

	int getMaxSlotAddress();

	int getMaxSlotSize();

	int getFmcDataSlotAddress();

	int getFmcDataSlotSize();

	int getSwSlotAddress();

	int getSwSlotSize();

	int getFooterSlotAddress();

	int getFooterSlotSize();

	/**
	 * In versions 12 and 13 the footer proper is 6 bytes (uint32 duration, int16 flag), so padding
	 * is the footer size minus 6, never below 0: a 14-byte footer has 8 bytes of padding.
	 */
	int getFooterPaddingSize();

	boolean hasFooterPadding();

	int getSalvoCount();

	int getShotCount(int salvoIndex);

	int getShotAddress(int salvoIndex, int shotIndex);

	int getShotSize(int salvoIndex, int shotIndex);

	/**
	 * Gain address and size have meaning only when this is true; the gain data holds the analog,
	 * numeric 1 and numeric 2 gains, stored in hundredths of a dB.
	 */
	boolean hasGainInfo(int salvoId);

	int getGainDataAddress(int salvoId, int shotIndex);

	int getGainDataSize(int salvoId, int shotIndex);

	/**
	 * GATE, TFM or ATFM, matching record type codes 0, 1 and 2; it tells which group of getters
	 * below describes the salvo.
	 */
	IShotCharacteristics.EnumShotType getShotType(int salvoId);

	Set<Integer> getDataIds(int salvoId);

	Set<Integer> getPeakGateIds(int salvoIndex);

	Set<Integer> getSignalGateIds(int salvoIndex);

	/**
	 * Sorted ascending; each factor is the compressionFactor key the signal gate getters below
	 * expect for this gate.
	 */
	SortedSet<Integer> getGateCompressionFactors(int salvoIndex, int gateId);

	/**
	 * A gate block records the gate id it is synchronized on, or -1 when none.
	 */
	boolean isGateSynchronized(int salvoIndex, int gateId);

	int getGateLength(int salvoIndex, int shotIndex, int gateId);

	int getCompressedGateLength(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	/**
	 * A gate block starts with gate id, compression factor, synchro and a reserved field, so the
	 * peak data address lies past the block address.
	 */
	int getPeakGateAddress(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateSize(int salvoIndex, int shotIndex, int gateId);

	/**
	 * Peak data: flags (bit 0 set, bit 1 valid, bit 2 not detected, bit 3 synchro loss), uint16
	 * gate start, uint16 peak sample index, then the peak value.
	 */
	int getPeakGateDataAddress(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateDataSize(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateCompressionFactor(int salvoIndex, int shotIndex, int gateId);

	int getPeakGateSynchro(int salvoIndex, int shotIndex, int gateId);

	int getSignalGateCompressionFactor(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateSynchro(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	/**
	 * Signal data: flags with bit 0 clear, uint16 gate start, uint16 gate length, uint16 sample
	 * count n, then n samples, so sampleIndex runs from 0 to n-1.
	 */
	int getSignalGateDataAddress(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	int getSignalGateDataSize(int salvoIndex, int shotIndex, int gateId, int compressionFactor);

	/**
	 * Pixels are X columns by Z rows stored row major, so (column c, row r) is value r*X + c: with
	 * X = 4, column 1 of row 2 is value 9.
	 */
	int getTfmColumnCount(int salvoId, int dataId);

	int getTfmRowCount(int salvoId, int dataId);

	boolean hasPixelData(int salvoId, int dataId);

	int getPixelDataAddress(int salvoId, int dataId);

	int getPixelDataSize(int salvoId, int dataId);

	/**
	 * H echo data gives one value and one row index per column; V echo data gives one value and
	 * one column index per row.
	 */
	boolean hasTfmHEcho(int salvoId, int dataId);

	int getTfmHEchoDataAddress(int salvoId, int dataId);

	int getTfmHEchoDataSize(int salvoId, int dataId);

	boolean hasTfmVEcho(int salvoId, int dataId);

	int getTfmVEchoDataAddress(int salvoId, int dataId);

	int getTfmVEchoDataSize(int salvoId, int dataId);

	/**
	 * ATFM flag bits 0 to 4 mark profile pixels, profile curve, specimen pixels, specimen H echo
	 * and specimen V echo; the present blocks follow in that bit order.
	 */
	int getAtfmProfileColumnCount(int salvoIndex);

	int getAtfmProfileRowCount(int salvoIndex);

	boolean hasAtfmProfilePixel(int salvoIndex);

	int getAtfmProfilePixelDataAddress(int salvoIndex);

	int getAtfmProfilePixelDataSize(int salvoIndex);

	/**
	 * The profile curve holds one depth per profile column.
	 */
	boolean hasAtfmProfileCurve(int salvoIndex);

	int getAtfmProfileCurveDataAddress(int salvoIndex);

	int getAtfmProfileCurveDataSize(int salvoIndex);

	int getAtfmSpecimenColumnCount(int salvoIndex);

	int getAtfmSpecimenRowCount(int salvoIndex);

	boolean hasAtfmSpecimenPixel(int salvoIndex);

	int getAtfmSpecimenPixelDataAddress(int salvoIndex);

	int getAtfmSpecimenPixelDataSize(int salvoIndex);

	boolean hasAtfmSpecimenHEcho(int salvoIndex);

	int getAtfmHEchoDataAddress(int salvoIndex);

	int getAtfmHEchoDataSize(int salvoIndex);

	boolean hasAtfmSpecimenVEcho(int salvoIndex);

	int getAtfmVEchoDataAddress(int salvoIndex);

	int getAtfmVEchoDataSize(int salvoIndex);

	/**
	 * FrameCharacterizer shares one static MaxSlotCharacterizer across every frame it
	 * characterizes.
	 */
	Set<Integer> getMaxGateIds(int salvoIndex);

	/**
	 * The extract max methods take a maxIndex from 0 up to this count minus 1.
	 */
	int getMaxCount(int salvoIndex, int gateId);

	int getMaxAddress(int salvoIndex, int gateId);

	int getMaxSize(int salvoIndex, int gateId);

	int getMaxDataAddress(int salvoIndex, int gateId);

	int getMaxDataSize(int salvoIndex, int gateId);

	boolean hasFmcSignals(int salvoIndex);

	int getFmcShotCount(int salvoIndex);

	/**
	 * Each FMC shot lists its channels, each with a 20-byte header holding the sample count n,
	 * followed by n samples.
	 */
	int getFmcChannelCount(int salvoIndex, int shotIndex);

	int getFmcLength(int salvoIndex, int shotIndex);

	int getFmcSignalAddress(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalSize(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalDataAddress(int salvoIndex, int shotIndex, int channelIndex);

	int getFmcSignalDataSize(int salvoIndex, int shotIndex, int channelIndex);

	int getSampleCount(int salvoIndex, int shotIndex);

	boolean isSaturationEnabled(int salvoIndex, int shotIndex);

	/**
	 * Saturation data is a uint64 of channel bits, then one bit per sample over an even number of
	 * bytes.
	 */
	boolean hasChannelSaturationData(int salvoId, int dataId);

	int getChannelCount(int salvoId, int dataId);

	int getChannelCountAddress(int salvoId, int shotIndex);

	int getChannelCountSize(int salvoId, int shotIndex);

	int getChannelIdAddress(int salvoId, int shotIndex);

	int getChannelIdSize(int salvoId, int shotIndex);

	int getChannelSaturationDataAddress(int salvoId, int dataId, int shotIndex);

	int getChannelSaturationDataSize(int salvoId, int dataId, int shotIndex);

	boolean hasSampleSaturationData(int salvoId, int dataId);

	int getSampleSaturationDataAddress(int salvoId, int dataId, int shotIndex);

	int getSampleSaturationDataSize(int salvoId, int dataId, int shotIndex);

	/**
	 * A gate shot's int32 statistics keep the high-voltage bit at bit 31 and the duration in
	 * microseconds in bits 0-30: 0x800003E8 gives high voltage and 1000 us.
	 */
	boolean hasShotStatistics(int salvoId, int dataId);

	int getShotStatisticsDataAddress(int salvoId, int dataId, int shotIndex);

	int getShotStatisticsDataSize(int salvoId, int dataId, int shotIndex);

	/**
	 * In versions 12 and 13 this follows the footer's int16 flag, and needs a footer of at least 6
	 * bytes.
	 */
	boolean hasFrameStatistics();

	int getFrameStatisticsDataAddress();

	int getFrameStatisticsDataSize();

	int extractCoderValue(ByteBuffer coderData, int coderIndex);

	/**
	 * Returns the timer value in seconds.
	 */
	float extractTimerValue(ByteBuffer coderData);

	float extractGainAna(int salvoIndex, int shotIndex, ByteBuffer gainData);

	float extractGainNum1(int salvoIndex, int shotIndex, ByteBuffer gainData);

	float extractGainNum2(int salvoIndex, int shotIndex, ByteBuffer gainData);

	int extractGateSignalGateStart( int salvoIndex, int shotIndex, int gateId, int compressionFactor, ByteBuffer signalData);

	float extractGateSignalValue( int salvoIndex, int shotIndex, int gateId, int compressionFactor, ByteBuffer signalData, int sampleIndex);

	int extractGatePeakGateStart(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	float extractGatePeakValue(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	int extractGatePeakSampleIndex(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakValidity(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakNotDetected(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	boolean extractGatePeakSynchroLoss(int salvoIndex, int shotIndex, int gateId, ByteBuffer peakData);

	float extractTfmPixelValue( int salvoIndex, int dataId, ByteBuffer pixelData, int columnIndex, int rowIndex);

	float extractTfmHEchoValue( int salvoIndex, int dataId, ByteBuffer hEchoData, int columnIndex);

	int extractTfmHEchoRowIndex( int salvoIndex, int dataId, ByteBuffer hEchoData, int columnIndex);

	float extractTfmVEchoValue( int salvoIndex, int dataId, ByteBuffer vEchoData, int rowIndex);

	int extractTfmVEchoColumnIndex( int salvoIndex, int dataId, ByteBuffer vEchoData, int rowIndex);

	float extractAtfmProfilePixelValue( int salvoIndex, ByteBuffer profilePixelData, int columnIndex, int rowIndex);

	float extractAtfmProfileCurveDepth(int salvoIndex, ByteBuffer profileCurveData, int columnIndex);

	float extractAtfmSpecimenPixelValue( int salvoIndex, ByteBuffer specimenPixelData, int columnIndex, int rowIndex);

	float extractAtfmSpecimenHEchoValue(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	int extractAtfmSpecimenHEchoRowIndex(int salvoIndex, ByteBuffer hEchoData, int columnIndex);

	float extractAtfmSpecimenVEchoValue(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	int extractAtfmSpecimenVEchoColumnIndex(int salvoIndex, ByteBuffer vEchoData, int rowIndex);

	float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	float extractFmcSignalValue( int salvoIndex, int shotIndex, int channelIndex, ByteBuffer signalData, int sampleIndex);

	boolean extractChannelSaturation( int salvoId, int dataId, int shotIndex, ByteBuffer channelSaturationdataBuffer, int channelIndex);

	boolean extractSampleSaturation( int salvoId, int dataId, int shotIndex, ByteBuffer sampleSaturationDataBuffer, int sampleIndex);

	boolean extractShotHVStatus( int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer);

	float extractShotDuration( int salvoId, int dataId, int shotIndex, ByteBuffer shotStatisticsBuffer);

	/**
	 * The footer's uint32 holds microseconds and is read unsigned, then divided by 1,000,000:
	 * 2,500,000 gives 2.5 s.
	 */
	float extractFwFrameDuration(ByteBuffer frameStatisticsBuffer);

	/**
	 * A software frame's software slot carries both a firmware frame duration and a software
	 * generation duration, each as int32 microseconds.
	 */
	float extractSwFrameDuration(ByteBuffer frameStatisticsBuffer);
}
