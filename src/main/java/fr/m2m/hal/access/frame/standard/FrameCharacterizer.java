package fr.m2m.hal.access.frame.standard;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.frame.AFrameCharacterizer;
import fr.m2m.hal.access.frame.IFooterCharacteristics;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IDataSlotCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ISwSlotCharacteristics;
import fr.m2m.hal.access.frame.v13.HeaderAddressesV13;
import fr.m2m.hal.access.frame.v13.dataSlotCharacterizerV13.DataSlotCharacterizerV13;
import fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13.SwSlotCharacterizerV13;
import fr.m2m.hal.exceptions.HALInvalidDataException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;

/**
 * Characterizer of frames of versions 12 and 13. All fields are in native byte order, int16 unless
 * stated; offsets are from the start of the part named.
 * 
 * <pre>
 * Frame     header (HeaderAddressesV13) | FMC slot | data slot | autotest slot | footer   (firmware)
 *           header v13 | [data slot] | FMC slot | software slot | footer            (software, type 1)
 * Footer    +0 uint32 firmware frame duration (us), +4 statistics flag (1 = duration given),
 *           then zero padding up to a frame size multiple of 8.
 * Data slot 22-byte preamble (not read), then records back to back: +0 salvo id, +2 record type.
 *  type 0, gate shot (one per timeslot): +4 uint16 sample count (digitized over the sampling depth),
 *           +6 gain data (analog, numeric 1, numeric 2 gains in 0.01 dB), +12 channel count,
 *           +14 channel id, +16 gate block count, +18 flags (bit 0 saturation data),
 *           +20 int32 shot statistics (bit 31 high voltage, bits 0-30 duration in us),
 *           +24 gate blocks, [saturation data], +2 bytes end.
 *           Gate block: gate id, compression factor, synchro (gate id synchronized on, -1 none),
 *           reserved, then gate data. Signal gate data: +0 flags (bit 0 = 0), +2 uint16 gate start,
 *           +4 uint16 gate length, +6 uint16 sample count n, +8 n samples. Peak gate data: +0 flags
 *           (bit 0 = 1, bit 1 valid, bit 2 not detected, bit 3 synchro loss), +2 uint16 gate start,
 *           +4 uint16 peak sample index, +6 peak value.
 *           Saturation data: uint64 channel bits, then one bit per sample on an even byte count.
 *  type 1, TFM image: +4 int32 shot statistics, +8 uint32 PRF timer frequency, +12 uint32 system
 *           time, +16 gain data, +22 column count X, +24 row count Z, +26 X*Z amplitudes (row
 *           major), end magic (not read); the pixel data block is [+24, +26 + 2XZ).
 *  type 2, ATFM: +4 flags (bit 0 profile pixels, 1 profile curve, 2 specimen pixels, 3 specimen H
 *           echo, 4 specimen V echo), +6 profile columns PC, +8 profile rows PR, +10 specimen
 *           columns SC, +12 specimen rows SR, +14 reserved, then the present blocks in bit order:
 *           PC*PR values, PC depths, SC*SR values, SC values + SC row indexes, SR values + SR
 *           column indexes.
 * FMC slot  22-byte preamble, then per shot: +0 salvo id, +2 shot index, +4 12 bytes of times,
 *           +16 emitter channel, +18 channel count, then per channel a 20-byte header (+12 uint16
 *           sample count n) and n samples, then 2 decimation bytes.
 * SW slot   +0 int32 0x91ABBA19, +4 int32 firmware frame duration (us), +8 int32 software
 *           generation duration (us), +12 salvo count, the salvo records, end marker 0x7FF7.
 *  gate salvo: salvo id, 0, shot count, shots: shot index, sample count, gain data, channel count,
 *           channel id, gate block count, gate blocks (gate id, compression factor, synchro, gate
 *           data), shot statistics.
 *  TFM salvo: salvo id, 1, gain data, image count, images: image id, column count, row count,
 *           flags (bit 0 pixels, 1 H echo, 2 V echo), statistics (bit 15 high voltage, bits 0-14
 *           duration in us), then the present blocks, each led by its EDataFormat code (INT16 1,
 *           INT32 2): pixels (row major); H echo values, index code, row indexes; V echo values,
 *           index code, column indexes.
 * </pre>
 */
public class FrameCharacterizer extends AFrameCharacterizer implements IFrameExtractor {

	private static final IMaxSlotCharacteristics MAX_SLOT = new MaxSlotCharacterizer();

	private final IHeaderCharacteristics headerCharacteristics;
	private final IDataSlotCharacteristics dataSlotCharacteristics;
	private final IDataSlotCharacteristics fmcDataSlotCharacteristics;
	private final IFooterCharacteristics footerCharacteristics;
	private final ISwSlotCharacteristics swSlotCharacteristics;

	private FrameCharacterizer(final ByteBuffer frame, final int frameVersion) {
		IHeaderCharacteristics header = new HeaderCharacterizer(frame, frameVersion);
		this.headerCharacteristics = header;
		this.dataSlotCharacteristics = DataSlotCharacterizerV13.characterizeDataSlot(
				ByteBufferTools.subBufferView(frame, header.getDataSlotAddress(), header.getDataSlotSize()));
		this.fmcDataSlotCharacteristics = DataSlotCharacterizerV13.characterizeFmcSlot(
				ByteBufferTools.subBufferView(frame, header.getFmcDataSlotAddress(), header.getFmcDataSlotSize()));
		this.footerCharacteristics = new FooterCharacterizer(frame, header.getFooterAddress(), header.getFooterSize());
		this.swSlotCharacteristics = SwSlotCharacterizerV13.characterizeSwSlot(
				ByteBufferTools.subBufferView(frame, header.getSwSlotAddress(), header.getSwSlotSize()));
	}

	/**
	 * @param frame frame buffer, the frame starting at index 0; its position is left unchanged
	 * 
	 * @return Characterized frame
	 */
	public static IFrameCharacteristics characterizeFrame(final ByteBuffer frame) {
		return characterizeFrame(frame, frame.getShort(HeaderAddressesV13.ADDR_FRAME_VERSION));
	}

	/**
	 * @param frame frame buffer, the frame starting at index 0; its position is left unchanged
	 * @param frameVersion frame version (12 or 13)
	 * 
	 * @return Characterized frame
	 */
	public static IFrameCharacteristics characterizeFrame(final ByteBuffer frame, final int frameVersion) {
		return new FrameCharacterizer(frame, frameVersion);
	}

	/**
	 * @param header buffer holding at least the header, from index 0
	 * 
	 * @return Characterized header
	 */
	public static IHeaderCharacteristics characterizeHeader(final ByteBuffer header) {
		return new HeaderCharacterizer(header, header.getShort(HeaderAddressesV13.ADDR_FRAME_VERSION));
	}

	/**
	 * @param channel channel holding frames
	 * @param framePosition position of a frame in the channel
	 * 
	 * @return the version of that frame; the channel position is moved
	 */
	public static int getFrameVersion(final SeekableByteChannel channel, final long framePosition) throws IOException {
		ByteBuffer version = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder());
		channel.position(framePosition + HeaderAddressesV13.ADDR_FRAME_VERSION);
		channel.read(version);
		return version.getShort(0);
	}

	/**
	 * @param frameVersion frame version
	 * 
	 * @return the header size (bytes)
	 * @throws HALInvalidDataException for a version other than 12 and 13
	 */
	public static int getHeaderSize(final int frameVersion) {
		switch (frameVersion) {
			case 12:
				return HeaderAddressesV13.HEADER_SIZE_V12;
			case 13:
				return HeaderAddressesV13.HEADER_SIZE_V13;
			default:
				throw new HALInvalidDataException("frame version " + frameVersion);
		}
	}

	/**
	 * @param frameVersion frame version
	 * 
	 * @return the offset of the int32 frame id in the header
	 */
	public static int positionFrameIdFromHeader(final int frameVersion) {
		// refuses a version other than 12 and 13
		getHeaderSize(frameVersion);
		return HeaderAddressesV13.ADDR_FRAME_ID;
	}

	@Override
	protected IHeaderCharacteristics getHeaderCharacteristics() {
		return this.headerCharacteristics;
	}

	@Override
	protected IDataSlotCharacteristics getDataSlotCharacteristics() {
		return this.dataSlotCharacteristics;
	}

	@Override
	protected IMaxSlotCharacteristics getMaxSlotCharacteristics() {
		return MAX_SLOT;
	}

	@Override
	protected IDataSlotCharacteristics getFmcDataSlotCharacteristics() {
		return this.fmcDataSlotCharacteristics;
	}

	@Override
	protected IFooterCharacteristics getFooterCharacteristics() {
		return this.footerCharacteristics;
	}

	@Override
	protected ISwSlotCharacteristics getSwSlotCharacteristics() {
		return this.swSlotCharacteristics;
	}
}
