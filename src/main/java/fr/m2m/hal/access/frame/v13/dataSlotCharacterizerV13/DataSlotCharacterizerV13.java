/*
 * Parses a firmware data slot or an FMC slot once, in one of two static factories, into a map from
 * salvo id to that salvo's records with their slot offsets and sizes. Every interface method then
 * answers from this map. characterizeDataSlot walks records of three kinds: it hands gate shots to
 * GateShotCharacterizerV13 and lays out TFM and ATFM blocks itself. characterizeFmcSlot walks
 * shots made of channel signals. Salvo-wide answers such as gate ids, image dimensions and ATFM
 * block layout come from the salvo's first record. Parameters named salvoIndex are looked up as
 * salvo ids, the same keys as salvoId.
 */
package fr.m2m.hal.access.frame.v13.dataSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics.EnumShotType;
import fr.m2m.hal.exceptions.HALInvalidDataException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Characterizer of the firmware data slot and of the FMC slot for v1.3 frame format (layouts in
 * FrameCharacterizer). Both slots are a 22-byte preamble then records back to back, each starting
 * with its int16 salvo id; the records of a salvo are its shots, in slot order. Addresses are
 * relative to the slot.
 */
public class DataSlotCharacterizerV13 extends ACharacterizer implements IDataSlotCharacteristics {

	/**
	 * Both factories start the first record at this offset; the preamble bytes themselves are
	 * never read.
	 */
	private static final int PREAMBLE_SIZE = 22;
	/** ATFM block indexes */
	private static final int PROFILE_PIXEL = 0, PROFILE_CURVE = 1, SPECIMEN_PIXEL = 2, H_ECHO = 3, V_ECHO = 4;

	/**
	 * True when the slot buffer has limit 0; the factories then add no salvo, so every salvo
	 * lookup fails with HALInvalidDataException.
	 */
	private final boolean empty;
	/**
	 * Insertion order keeps salvos in the order their ids first appear in the slot. A record whose
	 * id was already seen is appended to that salvo even when other salvos come between them.
	 */
	private final Map<Integer, Salvo> salvos = new LinkedHashMap<>();

	/**
	 * The type is set by the salvo's first record only; computeIfAbsent ignores the type of later
	 * records with the same id.
	 */
	private static class Salvo {
		private final EnumShotType type;
		private final List<Record> records = new ArrayList<>();

		private Salvo(final EnumShotType type) {
			this.type = type;
		}
	}

	/**
	 * One shot or image record; all addresses are slot offsets, and fields that a record kind does
	 * not use keep their default 0 or null.
	 */
	private static class Record {
		private final int address;
		private int size;
		/**
		 * Set only for gate shots (record type 0) and left null otherwise, so the gate, channel
		 * and saturation getters work only on gate-shot salvos.
		 */
		private GateShotCharacterizerV13 shot;
		private int gainDataAddress;
		private int shotStatisticsDataAddress;
		private int columnCount;
		private int rowCount;
		private int specimenColumnCount;
		private int specimenRowCount;
		/** TFM pixel data, ATFM blocks or FMC channel signals */
		private int[] blockAddress;
		/**
		 * Parallel to blockAddress: one entry for a TFM image, five indexed by PROFILE_PIXEL to
		 * V_ECHO for ATFM, and one per channel for FMC.
		 */
		private int[] blockSize;

		private Record(final int address) {
			this.address = address;
		}
	}

	/**
	 * Private, so instances come only from the two factories, which fill the salvo map.
	 */
	private DataSlotCharacterizerV13(final ByteBuffer slot) {
		this.empty = slot.limit() == 0;
	}

	/**
	 * @param slot data slot, at position 0, limit at the slot end
	 * 
	 * @return Characterized data slot
	 */
	public static DataSlotCharacterizerV13 characterizeDataSlot(final ByteBuffer slot) {
		DataSlotCharacterizerV13 characterizer = new DataSlotCharacterizerV13(slot);
		// Each loop pass reads one record at position and advances by its computed size, stopping
		// once position reaches the slot limit. A record whose size runs past the limit ends the
		// walk after it is added.
		int position = PREAMBLE_SIZE;
		while (!characterizer.empty && position < slot.limit()) {
			Record record = new Record(position);
			// The record type follows the int16 salvo id read at position; it indexes
			// EnumShotType.values() below, so the enum's declaration order must match codes 0, 1
			// and 2.
			int type = slot.getShort(position + 2);
			if (type == 0) {
				// The view starts at the record, so the offsets the gate shot returns are relative
				// to the shot. Gain and statistics offsets get position added here once, while
				// gate block offsets get the shot address added in each getter.
				record.shot = GateShotCharacterizerV13.characterizeFwShot(subBufferView(slot, position));
				record.size = record.shot.getShotSize();
				record.gainDataAddress = position + record.shot.getGainDataAddress();
				record.shotStatisticsDataAddress = position + record.shot.getShotStatisticsDataAddress();
			} else if (type == 1) {
				// Fixed TFM record layout: statistics at +4, gain at +16, column count at +22 and
				// row count at +24.
				record.shotStatisticsDataAddress = position + 4;
				record.gainDataAddress = position + 16;
				record.columnCount = slot.getShort(position + 22);
				record.rowCount = slot.getShort(position + 24);
				// the pixel data starts with the row count word
				record.blockAddress = new int[] { position + 24 };
				// Example with 3 columns by 2 rows: the pixel block at +24 is 2 + 12 = 14 bytes
				// and ends at +38, and the record is 28 + 12 = 40 bytes long.
				record.blockSize = new int[] { 2 + 2 * record.columnCount * record.rowCount };
				record.size = 28 + 2 * record.columnCount * record.rowCount;
			} else if (type == 2) {
				// Bit b of the flags word says whether ATFM block b is present; present blocks are
				// packed in index order from +16.
				int flags = slot.getShort(position + 4);
				record.columnCount = slot.getShort(position + 6);
				record.rowCount = slot.getShort(position + 8);
				record.specimenColumnCount = slot.getShort(position + 10);
				record.specimenRowCount = slot.getShort(position + 12);
				// Echo blocks hold 4 bytes per column or row: an int16 value array followed by an
				// int16 index array, as the echo extractors read them.
				record.blockSize = new int[] { 2 * record.columnCount * record.rowCount, 2 * record.columnCount,
						2 * record.specimenColumnCount * record.specimenRowCount, 4 * record.specimenColumnCount,
						4 * record.specimenRowCount };
				record.blockAddress = new int[5];
				int blockPosition = position + 16;
				// Example: flags 0b101 with a 4 by 3 profile and a 5 by 2 specimen gives block
				// sizes 24, 8, 20, 20 and 8. Block 0 lands at +16 and block 2 at +40, the others
				// are absent, and the record size is 60.
				for (int block = 0; block < 5; block++) {
					if ((flags & (1 << block)) != 0) {
						record.blockAddress[block] = blockPosition;
						blockPosition += record.blockSize[block];
					} else {
						// Integer.MIN_VALUE in both arrays marks an absent block; the hasAtfm
						// methods test the address for this marker.
						record.blockAddress[block] = Integer.MIN_VALUE;
						record.blockSize[block] = Integer.MIN_VALUE;
					}
				}
				record.size = blockPosition - position;
			} else {
				// Any other type aborts the whole parse, so no partly filled characterizer is
				// returned.
				throw new HALInvalidDataException("data slot record type " + type);
			}
			// The salvo id is read as a sign-extended int16 and becomes the map key that every
			// getter's salvo argument must match.
			characterizer.add(slot.getShort(position), EnumShotType.values()[type], record);
			position += record.size;
		}
		return characterizer;
	}

	/**
	 * @param slot FMC slot, at position 0, limit at the slot end
	 * 
	 * @return Characterized FMC slot
	 */
	public static DataSlotCharacterizerV13 characterizeFmcSlot(final ByteBuffer slot) {
		DataSlotCharacterizerV13 characterizer = new DataSlotCharacterizerV13(slot);
		int position = PREAMBLE_SIZE;
		while (!characterizer.empty && position < slot.limit()) {
			Record record = new Record(position);
			// FMC shot layout: channel count at +18 and channel blocks from +20, each a 20-byte
			// channel header followed by its int16 samples.
			int channelCount = slot.getShort(position + 18);
			record.blockAddress = new int[channelCount];
			record.blockSize = new int[channelCount];
			int channelPosition = position + 20;
			for (int channel = 0; channel < channelCount; channel++) {
				record.blockAddress[channel] = channelPosition;
				// The sample count at +12 in the channel header is masked to read as unsigned, so
				// 0x8000 counts 32768 samples; with 100 samples a channel block is 20 + 200 = 220
				// bytes.
				record.blockSize[channel] = 20 + 2 * (slot.getShort(channelPosition + 12) & 0xFFFF);
				channelPosition += record.blockSize[channel];
			}
			// two decimation bytes end the shot
			record.size = channelPosition + 2 - position;
			characterizer.add(slot.getShort(position), EnumShotType.TFM, record);
			// Example: two 220-byte channels end at +460, so with the two trailing bytes the shot
			// is 462 bytes and the next record starts right after it.
			position += record.size;
		}
		return characterizer;
	}

	private void add(final int salvoId, final EnumShotType type, final Record record) {
		// Creates the salvo on its first record, then appends, so records keep slot order and a
		// record's list index is its shot index.
		this.salvos.computeIfAbsent(salvoId, id -> new Salvo(type)).records.add(record);
	}

	/**
	 * All salvo lookups pass through here, so an id not seen in the slot throws
	 * HALInvalidDataException rather than returning null.
	 */
	private Salvo salvo(final int salvoId) {
		Salvo salvo = this.salvos.get(salvoId);
		if (salvo == null) {
			throw new HALInvalidDataException("salvo " + salvoId);
		}
		return salvo;
	}

	/**
	 * The shot index goes straight to List.get, so an index outside 0 to getShotCount minus 1
	 * throws IndexOutOfBoundsException.
	 */
	private Record record(final int salvoId, final int shotIndex) {
		return salvo(salvoId).records.get(shotIndex);
	}

	private GateShotCharacterizerV13 shot(final int salvoId, final int shotIndex) {
		return record(salvoId, shotIndex).shot;
	}

	/**
	 * The ATFM block layout is read from the salvo's first record only.
	 */
	private int atfmAddress(final int salvoId, final int block) {
		return record(salvoId, 0).blockAddress[block];
	}

	private int atfmSize(final int salvoId, final int block) {
		return record(salvoId, 0).blockSize[block];
	}

	@Override
	public boolean isEmpty() {
		return this.empty;
	}

	@Override
	public boolean hasGainInfo() {
		// False for an empty slot, since no salvo exists; otherwise true as soon as one salvo is
		// not ATFM.
		return this.salvos.values().stream().anyMatch(salvo -> salvo.type != EnumShotType.ATFM);
	}

	@Override
	public int getSalvoCount() {
		// Counts distinct salvo ids, not records.
		return this.salvos.size();
	}

	@Override
	public int getShotCount(final int salvoIndex) {
		return salvo(salvoIndex).records.size();
	}

	@Override
	public int getShotAddress(final int salvoIndex, final int shotIndex) {
		return record(salvoIndex, shotIndex).address;
	}

	@Override
	public int getShotSize(final int salvoIndex, final int shotIndex) {
		return record(salvoIndex, shotIndex).size;
	}

	@Override
	public EnumShotType getShotType(final int salvoId) {
		return salvo(salvoId).type;
	}

	// Gain
	//-----

	@Override
	public int getGainDataAddress(final int salvoId, final int shotIndex) {
		return record(salvoId, shotIndex).gainDataAddress;
	}

	@Override
	public int getGainDataSize(final int salvoId, final int shotIndex) {
		// The same size for every salvo and shot, taken from the gate shot layout.
		return GateShotCharacterizerV13.GAIN_DATA_SIZE;
	}

	@Override
	public float extractGainAna(final int salvoIndex, final int shotIndex, final ByteBuffer gainData) {
		// The three gains are decoded by index 0, 1 and 2 from the same gain block, whatever the
		// salvo's record kind.
		return GateShotCharacterizerV13.decodeGain(gainData, 0);
	}

	@Override
	public float extractGainNum1(final int salvoIndex, final int shotIndex, final ByteBuffer gainData) {
		return GateShotCharacterizerV13.decodeGain(gainData, 1);
	}

	@Override
	public float extractGainNum2(final int salvoIndex, final int shotIndex, final ByteBuffer gainData) {
		return GateShotCharacterizerV13.decodeGain(gainData, 2);
	}

	// Gates (gate configuration taken from shot 0)
	//------

	@Override
	public Set<Integer> getGateIds(final int salvoId) {
		// Gate sets come from shot 0, so every shot of a salvo is taken to share its gate
		// configuration; the gate lengths below are asked per shot.
		return shot(salvoId, 0).getGateIds();
	}

	@Override
	public Set<Integer> getPeakGateIds(final int salvoIndex) {
		return shot(salvoIndex, 0).getPeakGateIds();
	}

	@Override
	public Set<Integer> getSignalGateIds(final int salvoIndex) {
		return shot(salvoIndex, 0).getSignalGateIds();
	}

	@Override
	public SortedSet<Integer> getGateCompressionFactors(final int salvoIndex, final int gateId) {
		return shot(salvoIndex, 0).getGateCompressionFactors(gateId);
	}

	@Override
	public boolean isGateSynchronized(final int salvoIndex, final int gateId) {
		return shot(salvoIndex, 0).isGateSynchronized(gateId);
	}

	@Override
	public int getGateLength(final int salvoIndex, final int shotIndex, final int gateId) {
		return shot(salvoIndex, shotIndex).getGateLength(gateId);
	}

	@Override
	public int getCompressedGateLength(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return shot(salvoIndex, shotIndex).getCompressedGateLength(gateId, compressionFactor);
	}

	@Override
	public int getPeakGateAddress(final int salvoIndex, final int shotIndex, final int gateId) {
		// Shot-relative offset plus the shot's slot address: a shot at 22 with a peak gate at
		// offset 30 gives 52.
		return getShotAddress(salvoIndex, shotIndex) + shot(salvoIndex, shotIndex).getPeakGateAddress(gateId);
	}

	@Override
	public int getPeakGateSize(final int salvoIndex, final int shotIndex, final int gateId) {
		return shot(salvoIndex, shotIndex).getPeakGateSize(gateId);
	}

	@Override
	public int getPeakGateDataAddress(final int salvoIndex, final int shotIndex, final int gateId) {
		return getShotAddress(salvoIndex, shotIndex) + shot(salvoIndex, shotIndex).getPeakGateDataAddress(gateId);
	}

	@Override
	public int getPeakGateDataSize(final int salvoIndex, final int shotIndex, final int gateId) {
		return shot(salvoIndex, shotIndex).getPeakGateDataSize(gateId);
	}

	@Override
	public int getPeakGateCompressionFactor(final int salvoIndex, final int shotIndex, final int gateId) {
		return shot(salvoIndex, shotIndex).getPeakGateCompressionFactor(gateId);
	}

	@Override
	public int getPeakGateSynchro(final int salvoIndex, final int shotIndex, final int gateId) {
		return shot(salvoIndex, shotIndex).getPeakGateSynchro(gateId);
	}

	@Override
	public int getSignalGateAddress(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return getShotAddress(salvoIndex, shotIndex)
				+ shot(salvoIndex, shotIndex).getSignalGateAddress(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateSize(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return shot(salvoIndex, shotIndex).getSignalGateSize(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataAddress(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return getShotAddress(salvoIndex, shotIndex)
				+ shot(salvoIndex, shotIndex).getSignalGateDataAddress(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateDataSize(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return shot(salvoIndex, shotIndex).getSignalGateDataSize(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateCompressionFactor(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return shot(salvoIndex, shotIndex).getSignalGateCompressionFactor(gateId, compressionFactor);
	}

	@Override
	public int getSignalGateSynchro(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor) {
		return shot(salvoIndex, shotIndex).getSignalGateSynchro(gateId, compressionFactor);
	}

	@Override
	public int extractGateSignalGateStart(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor, final ByteBuffer signalData) {
		return shot(salvoIndex, shotIndex).extractSignalGateStart(gateId, compressionFactor, signalData);
	}

	@Override
	public float extractGateSignalValue(final int salvoIndex, final int shotIndex, final int gateId,
			final int compressionFactor, final ByteBuffer signalData, final int sampleIndex) {
		return shot(salvoIndex, shotIndex).extractSignalValue(gateId, compressionFactor, signalData, sampleIndex);
	}

	@Override
	public int extractGatePeakGateStart(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakGateStart(gateId, peakData);
	}

	@Override
	public float extractGatePeakValue(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakValue(gateId, peakData);
	}

	@Override
	public int extractGatePeakSampleIndex(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakSampleIndex(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakValidity(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakValidity(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakNotDetected(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakNotDetected(gateId, peakData);
	}

	@Override
	public boolean extractGatePeakSynchroLoss(final int salvoIndex, final int shotIndex, final int gateId,
			final ByteBuffer peakData) {
		return shot(salvoIndex, shotIndex).extractPeakSynchroLoss(gateId, peakData);
	}

	// Shot metadata, channels, saturation, statistics
	//-------------------------------------------------

	@Override
	public int getSampleCount(final int salvoIndex, final int shotIndex) {
		return shot(salvoIndex, shotIndex).getSampleCount();
	}

	@Override
	public boolean isSaturationEnabled(final int salvoIndex, final int shotIndex) {
		// Saturation counts as enabled when the shot carries sample saturation data.
		return shot(salvoIndex, shotIndex).hasSampleSaturationData();
	}

	@Override
	public int getChannelCount(final int salvoId, final int dataId) {
		// The channel count for the whole salvo comes from shot 0.
		return shot(salvoId, 0).getChannelCount(dataId);
	}

	@Override
	public int getChannelCountAddress(final int salvoId, final int shotIndex) {
		// The gate shot's offsets are shot-relative, so the shot address is added, as for the gate
		// blocks.
		return getShotAddress(salvoId, shotIndex) + shot(salvoId, shotIndex).getChannelCountAdress();
	}

	@Override
	public int getChannelCountSize(final int salvoId, final int shotIndex) {
		return shot(salvoId, shotIndex).getChannelCountSize();
	}

	@Override
	public int getChannelIdAddress(final int salvoId, final int shotIndex) {
		return getShotAddress(salvoId, shotIndex) + shot(salvoId, shotIndex).getChannelIdAdress();
	}

	@Override
	public int getChannelIdSize(final int salvoId, final int shotIndex) {
		return shot(salvoId, shotIndex).getChannelIdSize();
	}

	@Override
	public boolean hasChannelSaturationData(final int salvoId, final int dataId) {
		return shot(salvoId, 0).hasChannelSaturationData();
	}

	@Override
	public int getChannelSaturationDataAddress(final int salvoId, final int dataId, final int shotIndex) {
		return getShotAddress(salvoId, shotIndex) + shot(salvoId, shotIndex).getChannelSaturationDataAddress();
	}

	@Override
	public int getChannelSaturationDataSize(final int salvoId, final int dataId, final int shotIndex) {
		return shot(salvoId, shotIndex).getChannelSaturationDataSize();
	}

	@Override
	public boolean extractChannelSaturation(final int salvoId, final int dataId, final int shotIndex,
			final ByteBuffer channelSaturationdataBuffer, final int channelIndex) {
		return shot(salvoId, shotIndex).extractChannelSaturation(dataId, channelSaturationdataBuffer, channelIndex);
	}

	@Override
	public boolean hasSampleSaturationData(final int salvoId, final int dataId) {
		return shot(salvoId, 0).hasSampleSaturationData();
	}

	@Override
	public int getSampleSaturationDataAddress(final int salvoId, final int dataId, final int shotIndex) {
		return getShotAddress(salvoId, shotIndex) + shot(salvoId, shotIndex).getSampleSaturationDataAddress();
	}

	@Override
	public int getSampleSaturationDataSize(final int salvoId, final int dataId, final int shotIndex) {
		return shot(salvoId, shotIndex).getSampleSaturationDataSize();
	}

	@Override
	public boolean extractSampleSaturation(final int salvoId, final int dataId, final int shotIndex,
			final ByteBuffer sampleSaturationDataBuffer, final int sampleIndex) {
		return shot(salvoId, shotIndex).extractSampleSaturation(dataId, sampleSaturationDataBuffer, sampleIndex);
	}

	@Override
	public boolean hasShotStatistics(final int salvoId, final int dataId) {
		// Only ATFM salvos report no shot statistics; ATFM records never set
		// shotStatisticsDataAddress.
		return getShotType(salvoId) != EnumShotType.ATFM;
	}

	@Override
	public int getShotStatisticsDataAddress(final int salvoId, final int dataId, final int shotIndex) {
		return record(salvoId, shotIndex).shotStatisticsDataAddress;
	}

	@Override
	public int getShotStatisticsDataSize(final int salvoId, final int dataId, final int shotIndex) {
		// A fixed size from the gate shot layout for every record kind.
		return GateShotCharacterizerV13.SHOT_STATISTICS_SIZE;
	}

	@Override
	public float extractShotDuration(final int salvoId, final int dataId, final int shotIndex,
			final ByteBuffer shotStatisticsBuffer) {
		return GateShotCharacterizerV13.decodeShotDuration(shotStatisticsBuffer);
	}

	@Override
	public boolean extractShotHVStatus(final int salvoId, final int dataId, final int shotIndex,
			final ByteBuffer shotStatisticsBuffer) {
		return GateShotCharacterizerV13.decodeShotHVStatus(shotStatisticsBuffer);
	}

	// TFM (one image per salvo, no echo in firmware data)
	//----

	@Override
	public int getTfmColumnCount(final int salvoId) {
		// One image per TFM salvo: its dimensions come from the first record.
		return record(salvoId, 0).columnCount;
	}

	@Override
	public int getTfmRowCount(final int salvoId) {
		return record(salvoId, 0).rowCount;
	}

	@Override
	public boolean hasTfmPixelData(final int salvoId) {
		return getShotType(salvoId) == EnumShotType.TFM;
	}

	@Override
	public int getTfmPixelDataAddress(final int salvoId) {
		return record(salvoId, 0).blockAddress[0];
	}

	@Override
	public int getTfmPixelDataSize(final int salvoId) {
		return record(salvoId, 0).blockSize[0];
	}

	@Override
	public float extractTfmPixelValue(final int salvoIndex, final ByteBuffer pixelData, final int columnIndex,
			final int rowIndex) {
		// The leading 2 skips the row count word that starts the pixel block; with 3 columns, row
		// 1 column 2 reads offset 2 + 2 * 5 = 12.
		return pixelData.getShort(2 + 2 * (rowIndex * getTfmColumnCount(salvoIndex) + columnIndex));
	}

	@Override
	public boolean hasTfmHEcho(final int salvoId) {
		return false;
	}

	@Override
	public int getTfmHEchoDataAddress(final int salvoId) {
		// Echo addresses and sizes use the same Integer.MIN_VALUE marker as absent ATFM blocks,
		// and the echo extractors throw UnsupportedOperationException.
		return Integer.MIN_VALUE;
	}

	@Override
	public int getTfmHEchoDataSize(final int salvoId) {
		return Integer.MIN_VALUE;
	}

	@Override
	public float extractTfmHEchoValue(final int salvoIndex, final ByteBuffer hEchoData, final int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractTfmHEchoRowIndex(final int salvoIndex, final ByteBuffer hEchoData, final int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasTfmVEcho(final int salvoId) {
		return false;
	}

	@Override
	public int getTfmVEchoDataAddress(final int salvoId) {
		return Integer.MIN_VALUE;
	}

	@Override
	public int getTfmVEchoDataSize(final int salvoId) {
		return Integer.MIN_VALUE;
	}

	@Override
	public float extractTfmVEchoValue(final int salvoIndex, final ByteBuffer vEchoData, final int rowIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int extractTfmVEchoColumnIndex(final int salvoIndex, final ByteBuffer vEchoData, final int rowIndex) {
		throw new UnsupportedOperationException();
	}

	// ATFM
	//-----

	@Override
	public int getAtfmProfileColumnCount(final int salvoIndex) {
		return record(salvoIndex, 0).columnCount;
	}

	@Override
	public int getAtfmProfileRowCount(final int salvoIndex) {
		return record(salvoIndex, 0).rowCount;
	}

	@Override
	public boolean hasAtfmProfilePixelData(final int salvoIndex) {
		// Presence is the Integer.MIN_VALUE marker set while parsing the flags word.
		return atfmAddress(salvoIndex, PROFILE_PIXEL) != Integer.MIN_VALUE;
	}

	@Override
	public int getAtfmProfilePixelDataAddress(final int salvoIndex) {
		return atfmAddress(salvoIndex, PROFILE_PIXEL);
	}

	@Override
	public int getAtfmProfilePixelDataSize(final int salvoIndex) {
		return atfmSize(salvoIndex, PROFILE_PIXEL);
	}

	@Override
	public boolean hasAtfmProfileCurve(final int salvoIndex) {
		return atfmAddress(salvoIndex, PROFILE_CURVE) != Integer.MIN_VALUE;
	}

	@Override
	public int getAtfmProfileCurveDataAddress(final int salvoIndex) {
		return atfmAddress(salvoIndex, PROFILE_CURVE);
	}

	@Override
	public int getAtfmProfileCurveDataSize(final int salvoIndex) {
		return atfmSize(salvoIndex, PROFILE_CURVE);
	}

	@Override
	public int getAtfmSpecimenColumnCount(final int salvoIndex) {
		return record(salvoIndex, 0).specimenColumnCount;
	}

	@Override
	public int getAtfmSpecimenRowCount(final int salvoIndex) {
		return record(salvoIndex, 0).specimenRowCount;
	}

	@Override
	public boolean hasAtfmSpecimenPixelData(final int salvoIndex) {
		return atfmAddress(salvoIndex, SPECIMEN_PIXEL) != Integer.MIN_VALUE;
	}

	@Override
	public int getAtfmSpecimenPixelDataAddress(final int salvoIndex) {
		return atfmAddress(salvoIndex, SPECIMEN_PIXEL);
	}

	@Override
	public int getAtfmSpecimenPixelDataSize(final int salvoIndex) {
		return atfmSize(salvoIndex, SPECIMEN_PIXEL);
	}

	@Override
	public boolean hasAtfmSpecimenHEcho(final int salvoIndex) {
		return atfmAddress(salvoIndex, H_ECHO) != Integer.MIN_VALUE;
	}

	@Override
	public int getAtfmHEchoDataAddress(final int salvoIndex) {
		return atfmAddress(salvoIndex, H_ECHO);
	}

	@Override
	public int getAtfmHEchoDataSize(final int salvoIndex) {
		return atfmSize(salvoIndex, H_ECHO);
	}

	@Override
	public boolean hasAtfmSpecimenVEcho(final int salvoIndex) {
		return atfmAddress(salvoIndex, V_ECHO) != Integer.MIN_VALUE;
	}

	@Override
	public int getAtfmVEchoDataAddress(final int salvoIndex) {
		return atfmAddress(salvoIndex, V_ECHO);
	}

	@Override
	public int getAtfmVEchoDataSize(final int salvoIndex) {
		return atfmSize(salvoIndex, V_ECHO);
	}

	@Override
	public float extractAtfmProfilePixelValue(final int salvoIndex, final ByteBuffer profilePixelData,
			final int columnIndex, final int rowIndex) {
		// Unlike TFM pixels, the ATFM profile block has no leading word, so pixel (column, row)
		// sits at 2 * (row * columns + column).
		return profilePixelData.getShort(2 * (rowIndex * getAtfmProfileColumnCount(salvoIndex) + columnIndex));
	}

	@Override
	public float extractAtfmProfileCurveDepth(final int salvoIndex, final ByteBuffer profileCurveData,
			final int columnIndex) {
		// One int16 depth per profile column, matching the block size of 2 bytes per column.
		return profileCurveData.getShort(2 * columnIndex);
	}

	@Override
	public float extractAtfmSpecimenPixelValue(final int salvoIndex, final ByteBuffer specimenPixelData,
			final int columnIndex, final int rowIndex) {
		return specimenPixelData.getShort(2 * (rowIndex * getAtfmSpecimenColumnCount(salvoIndex) + columnIndex));
	}

	@Override
	public float extractAtfmSpecimenHEchoValue(final int salvoIndex, final ByteBuffer hEchoData,
			final int columnIndex) {
		return hEchoData.getShort(2 * columnIndex);
	}

	@Override
	public int extractAtfmSpecimenHEchoRowIndex(final int salvoIndex, final ByteBuffer hEchoData,
			final int columnIndex) {
		// Row indexes follow the column values, so with 5 specimen columns, the row index for
		// column 1 is at 2 * (5 + 1) = 12.
		return hEchoData.getShort(2 * (getAtfmSpecimenColumnCount(salvoIndex) + columnIndex));
	}

	@Override
	public float extractAtfmSpecimenVEchoValue(final int salvoIndex, final ByteBuffer vEchoData, final int rowIndex) {
		return vEchoData.getShort(2 * rowIndex);
	}

	@Override
	public int extractAtfmSpecimenVEchoColumnIndex(final int salvoIndex, final ByteBuffer vEchoData,
			final int rowIndex) {
		// Same layout for the V echo with rows: column indexes start after getAtfmSpecimenRowCount
		// values.
		return vEchoData.getShort(2 * (getAtfmSpecimenRowCount(salvoIndex) + rowIndex));
	}

	// FMC
	//----

	@Override
	public int getFmcChannelCount(final int salvoIndex, final int shotIndex) {
		// One block per channel, so the array length is the channel count.
		return record(salvoIndex, shotIndex).blockAddress.length;
	}

	@Override
	public int getFmcLength(final int salvoIndex, final int shotIndex) {
		// The sample count comes from channel 0's data size: a 220-byte block leaves 200 data
		// bytes, so 100 int16 samples.
		return getFmcSignalDataSize(salvoIndex, shotIndex, 0) / 2;
	}

	@Override
	public int getFmcSignalAddress(final int salvoIndex, final int shotIndex, final int channelIndex) {
		return record(salvoIndex, shotIndex).blockAddress[channelIndex];
	}

	@Override
	public int getFmcSignalSize(final int salvoIndex, final int shotIndex, final int channelIndex) {
		return record(salvoIndex, shotIndex).blockSize[channelIndex];
	}

	@Override
	public int getFmcSignalDataAddress(final int salvoIndex, final int shotIndex, final int channelIndex) {
		// Adds 20 to skip the channel header; the data size below subtracts the same 20.
		return getFmcSignalAddress(salvoIndex, shotIndex, channelIndex) + 20;
	}

	@Override
	public int getFmcSignalDataSize(final int salvoIndex, final int shotIndex, final int channelIndex) {
		return getFmcSignalSize(salvoIndex, shotIndex, channelIndex) - 20;
	}

	@Override
	public float extractFmcSignalValue(final int salvoIndex, final int shotIndex, final int channelIndex,
			final ByteBuffer signalData, final int sampleIndex) {
		// Samples are signed int16 at 2 bytes each, counted from the start of the channel's data.
		return signalData.getShort(2 * sampleIndex);
	}
}
