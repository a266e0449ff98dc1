/*
 * Locates the parts of one v1.3 gate shot in a byte buffer and decodes their fields. One of two
 * static factories reads the fixed header through the private constructor. It then walks the
 * variable gate blocks and the optional saturation data in characterizeGates, recording each
 * block's offsets so that the shot size and the statistics address can be set afterwards. The
 * firmware layout puts the statistics before the gates and ends with a 2-byte marker, while the
 * software layout puts the statistics after the gates. The getters answer from the recorded
 * offsets, and the extract and decode methods read values from buffers that start at the data they
 * name.
 */
package fr.m2m.hal.access.frame.v13.dataSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gate shot characterizer for v1.3 frame format: a shot of the firmware data slot or a shot record
 * of the software slot (layouts in FrameCharacterizer). Addresses are relative to the shot, which
 * starts at index 0 of the buffer given.
 */
public class GateShotCharacterizerV13 extends ACharacterizer
		implements IShotCharacteristics, IShotCharacteristics.IGateShotCharacteristics {

	/** Gain data size: analog, numeric 1 and numeric 2 gains, int16 each in 0.01 dB */
	public static final int GAIN_DATA_SIZE = 6;
	/** Shot statistics size: int32, bit 31 high voltage, bits 0-30 shot duration (us) */
	public static final int SHOT_STATISTICS_SIZE = 4;
	/** Peak gate data size */
	private static final int PEAK_DATA_SIZE = 8;
	/** Channel saturation data size: one bit per channel */
	private static final int CHANNEL_SATURATION_SIZE = 8;

	/**
	 * Set by the factory after characterizeGates returns, because it depends on how many bytes the
	 * gate blocks take.
	 */
	private int shotSize;
	private final int sampleCount;
	private final int gainDataAddress;
	private final int channelCount;
	private final int channelCountAddress;
	private final int channelIdAddress;
	private final int gateBlockCount;
	private final boolean saturationEnabled;
	/**
	 * These saturation fields stay at Integer.MIN_VALUE when saturation is disabled, and the
	 * getters return them unchanged.
	 */
	private int channelSaturationDataAddress = Integer.MIN_VALUE;
	private int sampleSaturationDataAddress = Integer.MIN_VALUE;
	private int sampleSaturationDataSize = Integer.MIN_VALUE;
	/**
	 * Fixed at 20 for a firmware shot; for a software shot it is the address reached after the
	 * gate and saturation data.
	 */
	private int shotStatisticsDataAddress;
	/** peak gate blocks by gate id */
	private final Map<Integer, GateBlock> peakBlocks = new LinkedHashMap<>();
	/** signal gate blocks by gate id and compression factor */
	private final Map<Integer, SortedMap<Integer, GateBlock>> signalBlocks = new LinkedHashMap<>();

	/**
	 * Offsets of one gate block, relative to the shot start. gateLength and compressedLength are
	 * set only for signal blocks and stay 0 for peak blocks.
	 */
	private static class GateBlock {
		private int address;
		private int size;
		private int dataAddress;
		private int compressionFactor;
		private int synchro;
		private int gateLength;
		private int compressedLength;
	}

	/**
	 * @param base offset of the sample count minus 2
	 */
	private GateShotCharacterizerV13(final ByteBuffer shot, final int base, final boolean saturationEnabled) {
		// Header words sit at fixed offsets from base. For a firmware shot (base 2) the sample
		// count is at 4, the gains at 6 to 11, the channel count at 12, the channel id at 14 and
		// the block count at 16. A software shot (base 0) has each field two bytes earlier. The
		// mask reads the count as unsigned, so 0xFFFF gives 65535.
		this.sampleCount = shot.getShort(base + 2) & 0xFFFF;
		this.gainDataAddress = base + 4;
		this.channelCountAddress = base + 10;
		this.channelCount = shot.getShort(this.channelCountAddress);
		this.channelIdAddress = base + 12;
		this.gateBlockCount = shot.getShort(base + 14);
		this.saturationEnabled = saturationEnabled;
	}

	/**
	 * @param shot firmware shot, at position 0 (starts at the salvo id)
	 * 
	 * @return Characterized shot
	 */
	public static GateShotCharacterizerV13 characterizeFwShot(final ByteBuffer shot) {
		// Bit 0 of the word at 18 turns saturation data on. The constructor takes it as an
		// argument so the flag is set before characterizeGates runs, since that method depends on
		// it.
		GateShotCharacterizerV13 characterizer = new GateShotCharacterizerV13(shot, 2, (shot.getShort(18) & 0x01) == 0x01);
		// The statistics come before the gates here, as 4 bytes at 20, so the first gate block
		// starts at 24 and has an 8-byte header.
		characterizer.shotStatisticsDataAddress = 20;
		// the shot ends with a 2-byte marker
		characterizer.shotSize = characterizer.characterizeGates(shot, 24, 8) + 2;
		return characterizer;
	}

	/**
	 * @param shot software shot record, at position 0 (starts at the shot index)
	 * @param saturationEnabled true when saturation data follow the gate blocks
	 * 
	 * @return Characterized shot
	 */
	public static IShotCharacteristics characterizeSwShot(final ByteBuffer shot, final boolean saturationEnabled) {
		GateShotCharacterizerV13 characterizer = new GateShotCharacterizerV13(shot, 0, saturationEnabled);
		// Software records have 6-byte block headers starting at 16, and the 4-byte statistics
		// follow the last gate or saturation byte and end the record.
		characterizer.shotStatisticsDataAddress = characterizer.characterizeGates(shot, 16, 6);
		characterizer.shotSize = characterizer.shotStatisticsDataAddress + SHOT_STATISTICS_SIZE;
		return characterizer;
	}

	/**
	 * Reads the gate blocks (header of blockHeaderSize bytes: gate id, compression factor, synchro,
	 * then the gate data) and the saturation data.
	 * 
	 * @return the address following them
	 */
	private int characterizeGates(final ByteBuffer shot, final int firstBlockAddress, final int blockHeaderSize) {
		int position = firstBlockAddress;
		// A block count of zero or less reads no block and leaves both maps empty.
		for (int block = 0; block < this.gateBlockCount; block++) {
			GateBlock gate = new GateBlock();
			int gateId = shot.getShort(position);
			gate.address = position;
			gate.compressionFactor = shot.getShort(position + 2);
			gate.synchro = shot.getShort(position + 4);
			gate.dataAddress = position + blockHeaderSize;
			// bit 0 of the first data word tells a peak block from a signal block
			if ((shot.getShort(gate.dataAddress) & 0x01) == 0x01) {
				// A firmware peak block takes 8 + 8 = 16 bytes, and a software one takes 6 + 8 =
				// 14.
				gate.size = blockHeaderSize + PEAK_DATA_SIZE;
				// A second peak block with the same gate id replaces the first.
				this.peakBlocks.put(gateId, gate);
			} else {
				gate.gateLength = shot.getShort(gate.dataAddress + 4) & 0xFFFF;
				gate.compressedLength = shot.getShort(gate.dataAddress + 6) & 0xFFFF;
				// A signal block holds 8 bytes of flags, start, gate length and compressed length,
				// then one int16 per compressed sample. For example, a 6-byte header and 100
				// compressed samples give 6 + 8 + 200 = 214 bytes.
				gate.size = blockHeaderSize + 8 + 2 * gate.compressedLength;
				// The blocks of one gate are kept in ascending compression factor order, so the
				// first value is the lowest factor; a repeated factor replaces the earlier block.
				this.signalBlocks.computeIfAbsent(gateId, id -> new TreeMap<>()).put(gate.compressionFactor, gate);
			}
			position += gate.size;
		}
		if (this.saturationEnabled) {
			// one bit per sample, rounded up to an even byte count
			this.channelSaturationDataAddress = position;
			this.sampleSaturationDataAddress = position + CHANNEL_SATURATION_SIZE;
			// For 100 samples, (100 + 15) / 16 = 7 words, which is 14 bytes, one more than the 13
			// that the bits need.
			this.sampleSaturationDataSize = ((this.sampleCount + 15) / 16) * 2;
			position = this.sampleSaturationDataAddress + this.sampleSaturationDataSize;
		}
		return position;
	}

	/**
	 * @param gainData gain data
	 * @param gainIndex 0 analog, 1 numeric 1, 2 numeric 2
	 * 
	 * @return the gain (dB)
	 */
	public static float decodeGain(final ByteBuffer gainData, final int gainIndex) {
		// Gains are signed int16 in hundredths of a dB, so a word of 1250 gives 12.5 dB and -300
		// gives -3 dB.
		return gainData.getShort(2 * gainIndex) / 100f;
	}

	/**
	 * @return the shot duration (s) held by shot statistics
	 */
	public static float decodeShotDuration(final ByteBuffer shotStatisticsData) {
		// Masks off the high voltage bit 31 and converts microseconds to seconds, so 1500 gives
		// 0.0015 s.
		return (shotStatisticsData.getInt(0) & 0x7FFFFFFF) / 1_000_000f;
	}

	/**
	 * @return the high voltage status held by shot statistics
	 */
	public static boolean decodeShotHVStatus(final ByteBuffer shotStatisticsData) {
		// Bit 31 is the sign bit, so a negative int means high voltage is on.
		return shotStatisticsData.getInt(0) < 0;
	}

	public int getPeakGateSynchro(final int gateId) {
		return this.peakBlocks.get(gateId).synchro;
	}

	public int getSignalGateSynchro(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).synchro;
	}

	private GateBlock signalBlock(final int gateId, final int compressionFactor) {
		// The gate id must be one read from the shot, because the outer map lookup is used without
		// a null check.
		return this.signalBlocks.get(gateId).get(compressionFactor);
	}

	@Override
	public int getShotSize() {
		return this.shotSize;
	}

	@Override
	public int getSampleCount() {
		return this.sampleCount;
	}

	@Override
	public boolean hasShotStatistics() {
		// Both layouts carry the 4-byte statistics.
		return true;
	}

	@Override
	public boolean hasChannelSaturationData() {
		return this.saturationEnabled;
	}

	@Override
	public boolean hasSampleSaturationData() {
		return this.saturationEnabled;
	}

	@Override
	public float extractShotDuration(final ByteBuffer shotStatisticsData) {
		return decodeShotDuration(shotStatisticsData);
	}

	@Override
	public boolean extractShotHVStatus(final ByteBuffer shotStatisticsData) {
		return decodeShotHVStatus(shotStatisticsData);
	}

	@Override
	public boolean hasGainInfo() {
		return true;
	}

	@Override
	public int getGainDataAddress() {
		return this.gainDataAddress;
	}

	@Override
	public int getGainDataSize() {
		return GAIN_DATA_SIZE;
	}

	@Override
	public float extractGainAna(final ByteBuffer gainData) {
		return decodeGain(gainData, 0);
	}

	@Override
	public float extractGainNum1(final ByteBuffer gainData) {
		return decodeGain(gainData, 1);
	}

	@Override
	public float extractGainNum2(final ByteBuffer gainData) {
		return decodeGain(gainData, 2);
	}

	@Override
	public IGateShotCharacteristics getGateShotCharacteristics() {
		return this;
	}

	@Override
	public Set<Integer> getGateIds() {
		// Returns the union of peak and signal ids in ascending order; an id present in both maps
		// appears once.
		Set<Integer> ids = new TreeSet<>(this.peakBlocks.keySet());
		ids.addAll(this.signalBlocks.keySet());
		return ids;
	}

	@Override
	public Set<Integer> getSignalGateIds() {
		// Returns the live key view in read order, not a copy.
		return this.signalBlocks.keySet();
	}

	@Override
	public Set<Integer> getPeakGateIds() {
		return this.peakBlocks.keySet();
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(final int gateId) {
		SortedMap<Integer, GateBlock> blocks = this.signalBlocks.get(gateId);
		// An id with no signal block gives an empty set, and the copy keeps callers from changing
		// the map.
		return blocks == null ? new TreeSet<>() : new TreeSet<>(blocks.keySet());
	}

	@Override
	public boolean isGateSynchronized(final int gateId) {
		// A peak block wins when the id has both kinds. Otherwise the signal block with the lowest
		// compression factor decides, and a synchro of -1 means not synchronized.
		GateBlock gate = this.peakBlocks.containsKey(gateId) ? this.peakBlocks.get(gateId)
				: this.signalBlocks.get(gateId).values().iterator().next();
		return gate.synchro != -1;
	}

	/**
	 * @return the gate length (samples at compression factor 1), 0 for a gate with no signal
	 */
	@Override
	public int getGateLength(final int gateId) {
		SortedMap<Integer, GateBlock> blocks = this.signalBlocks.get(gateId);
		// Reads the length from the block with the lowest compression factor.
		return blocks == null ? 0 : blocks.values().iterator().next().gateLength;
	}

	@Override
	public int getCompressedGateLength(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).compressedLength;
	}

	@Override
	public int getPeakGateAddress(final int gateId) {
		return this.peakBlocks.get(gateId).address;
	}

	@Override
	public int getPeakGateSize(final int gateId) {
		return this.peakBlocks.get(gateId).size;
	}

	@Override
	public int getPeakGateDataAddress(final int gateId) {
		return this.peakBlocks.get(gateId).dataAddress;
	}

	@Override
	public int getPeakGateDataSize(final int gateId) {
		return PEAK_DATA_SIZE;
	}

	@Override
	public int getPeakGateCompressionFactor(final int gateId) {
		return this.peakBlocks.get(gateId).compressionFactor;
	}

	@Override
	public int getSignalGateAddress(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).address;
	}

	@Override
	public int getSignalGateSize(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).size;
	}

	@Override
	public int getSignalGateDataAddress(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).dataAddress;
	}

	@Override
	public int getSignalGateDataSize(final int gateId, final int compressionFactor) {
		GateBlock gate = signalBlock(gateId, compressionFactor);
		// Subtracting the header size leaves 8 + 2 * compressedLength bytes, which is the data
		// part counted in the block size.
		return gate.size - (gate.dataAddress - gate.address);
	}

	@Override
	public int getSignalGateCompressionFactor(final int gateId, final int compressionFactor) {
		return signalBlock(gateId, compressionFactor).compressionFactor;
	}

	@Override
	public int extractSignalGateStart(final int gateId, final int compressionFactor, final ByteBuffer signalData) {
		// Signal data words are 0 for flags, 2 for the start (unsigned), 4 for the gate length and
		// 6 for the compressed length, with the samples from 8. gateId and compressionFactor are
		// not used.
		return signalData.getShort(2) & 0xFFFF;
	}

	@Override
	public float extractSignalValue(final int gateId, final int compressionFactor, final ByteBuffer signalData,
			final int sampleIndex) {
		// Samples are signed int16, so sample 3 is the word at 14.
		return signalData.getShort(8 + 2 * sampleIndex);
	}

	@Override
	public int extractPeakGateStart(final int gateId, final ByteBuffer peakData) {
		// Peak data words are 0 for flags, 2 for the start, 4 for the sample index (both unsigned)
		// and 6 for the signed peak value.
		return peakData.getShort(2) & 0xFFFF;
	}

	@Override
	public float extractPeakValue(final int gateId, final ByteBuffer peakData) {
		return peakData.getShort(6);
	}

	@Override
	public int extractPeakSampleIndex(final int gateId, final ByteBuffer peakData) {
		return peakData.getShort(4) & 0xFFFF;
	}

	@Override
	public boolean extractPeakValidity(final int gateId, final ByteBuffer peakData) {
		// In the flag word, bit 0 marks a peak block, bit 1 validity, bit 2 not detected and bit 3
		// synchro loss.
		return (peakData.getShort(0) & 0x02) == 0x02;
	}

	@Override
	public boolean extractPeakNotDetected(final int gateId, final ByteBuffer peakData) {
		return (peakData.getShort(0) & 0x04) == 0x04;
	}

	@Override
	public boolean extractPeakSynchroLoss(final int gateId, final ByteBuffer peakData) {
		return (peakData.getShort(0) & 0x08) == 0x08;
	}

	@Override
	public int getChannelCount(final int dataId) {
		// The same count is returned for any dataId.
		return this.channelCount;
	}

	@Override
	public int getChannelCountAdress() {
		return this.channelCountAddress;
	}

	@Override
	public int getChannelCountSize() {
		return 2;
	}

	@Override
	public int getChannelIdAdress() {
		return this.channelIdAddress;
	}

	@Override
	public int getChannelIdSize() {
		return 2;
	}

	@Override
	public int getChannelSaturationDataAddress() {
		return this.channelSaturationDataAddress;
	}

	@Override
	public int getChannelSaturationDataSize() {
		// Returns Integer.MIN_VALUE when saturation is disabled, matching the address fields.
		return this.saturationEnabled ? CHANNEL_SATURATION_SIZE : Integer.MIN_VALUE;
	}

	@Override
	public int getSampleSaturationDataAddress() {
		return this.sampleSaturationDataAddress;
	}

	@Override
	public int getSampleSaturationDataSize() {
		return this.sampleSaturationDataSize;
	}

	@Override
	public boolean extractChannelSaturation(final int dataId, final ByteBuffer channelSaturationData,
			final int channelIndex) {
		// Channel i is bit i of the 8-byte word, read in the buffer's byte order. Java uses only
		// the low 6 bits of channelIndex as the shift count, so indexes 0 to 63 cover the 64 bits.
		return ((channelSaturationData.getLong(0) >>> channelIndex) & 0x01) == 0x01;
	}

	@Override
	public boolean extractSampleSaturation(final int dataId, final ByteBuffer sampleSaturationData,
			final int sampleIndex) {
		// Sample i is bit i mod 8 of byte i / 8, least significant bit first, so sample 10 is bit
		// 2 of byte 1.
		return ((sampleSaturationData.get(sampleIndex >> 3) >> (sampleIndex & 0x07)) & 0x01) == 0x01;
	}

	@Override
	public int getShotStatisticsDataAddress() {
		return this.shotStatisticsDataAddress;
	}

	@Override
	public int getShotStatisticsDataSize() {
		return SHOT_STATISTICS_SIZE;
	}
}
