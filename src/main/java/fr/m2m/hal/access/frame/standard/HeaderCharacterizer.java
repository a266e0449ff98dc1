/*
 * Reads the fields of a version 12 or 13 frame header once, in the constructor, into final fields.
 * It uses absolute ByteBuffer reads at the HeaderAddressesV13 offsets, so the buffer's position is
 * left as it was and the buffer is not kept. The getters return these cached values, and the coder
 * data location comes straight from the layout constants. Two extractors decode a 20-byte coder
 * data block taken at that location.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;

import static fr.m2m.hal.access.frame.v13.HeaderAddressesV13.*;

/**
 * Header characterizer of frame versions 12 and 13 (layout in HeaderAddressesV13). A version 12
 * header has no software and autotest slots.
 */
public class HeaderCharacterizer extends ACharacterizer implements IHeaderCharacteristics {

	private final int frameVersion;
	private final int frameSize;
	private final int frameId;
	private final int settingsMajorId;
	private final int settingsMinorId;
	private final int coderCount;
	private final int dataSlotAddress;
	private final int dataSlotSize;
	private final int fmcDataSlotAddress;
	private final int fmcDataSlotSize;
	private final int footerAddress;
	private final int footerSize;
	private final int swSlotAddress;
	private final int swSlotSize;

	/**
	 * @param header buffer holding the header from index 0
	 * @param frameVersion frame version (12 or 13)
	 */
	public HeaderCharacterizer(final ByteBuffer header, final int frameVersion) {
		// refuses a version other than 12 and 13
		FrameCharacterizer.getHeaderSize(frameVersion);
		this.frameVersion = frameVersion;
		this.frameSize = header.getInt(ADDR_FRAME_SIZE);
		this.frameId = header.getInt(ADDR_FRAME_ID);
		// getShort sign-extends, so a stored id or count above 32767 comes back negative.
		this.settingsMajorId = header.getShort(ADDR_SETTINGS_MAJOR_ID);
		this.settingsMinorId = header.getShort(ADDR_SETTINGS_MINOR_ID);
		this.coderCount = header.getShort(ADDR_CODER_COUNT);
		this.dataSlotAddress = header.getInt(ADDR_SLOT_SHOT);
		this.dataSlotSize = header.getInt(ADDR_SLOT_SHOT + 4);
		this.fmcDataSlotAddress = header.getInt(ADDR_SLOT_FMC);
		this.fmcDataSlotSize = header.getInt(ADDR_SLOT_FMC + 4);
		this.footerAddress = header.getInt(ADDR_FOOTER);
		this.footerSize = header.getInt(ADDR_FOOTER + 4);
		// A version 12 header is 72 bytes and ends before offset 72, so no read is made there; 0
		// matches the layout's marking of an absent slot.
		this.swSlotAddress = frameVersion == 12 ? 0 : header.getInt(ADDR_SLOT_SW);
		this.swSlotSize = frameVersion == 12 ? 0 : header.getInt(ADDR_SLOT_SW + 4);
	}

	@Override
	public int getFrameVersion() {
		return this.frameVersion;
	}

	@Override
	public int getFrameSize() {
		return this.frameSize;
	}

	@Override
	public int getFrameId() {
		return this.frameId;
	}

	@Override
	public int getSettingsMajorId() {
		return this.settingsMajorId;
	}

	@Override
	public int getSettingsMinorId() {
		return this.settingsMinorId;
	}

	@Override
	public int getCoderCount() {
		return this.coderCount;
	}

	@Override
	public int getCoderDataAddress() {
		return ADDR_CODER_DATA;
	}

	@Override
	public int getCoderDataSize() {
		return CODER_DATA_SIZE;
	}

	@Override
	public int getDataSlotAddress() {
		return this.dataSlotAddress;
	}

	@Override
	public int getDataSlotSize() {
		return this.dataSlotSize;
	}

	@Override
	public int getMaxSlotAddress() {
		// Frames of these versions have no max slot, so its address and size are 0, like any
		// absent slot.
		return 0;
	}

	@Override
	public int getMaxSlotSize() {
		return 0;
	}

	@Override
	public int getFmcDataSlotAddress() {
		return this.fmcDataSlotAddress;
	}

	@Override
	public int getFmcDataSlotSize() {
		return this.fmcDataSlotSize;
	}

	@Override
	public int getSwSlotAddress() {
		return this.swSlotAddress;
	}

	@Override
	public int getSwSlotSize() {
		return this.swSlotSize;
	}

	@Override
	public int getFooterAddress() {
		return this.footerAddress;
	}

	@Override
	public int getFooterSize() {
		return this.footerSize;
	}

	@Override
	public int extractCoderValue(final ByteBuffer coderData, final int coderIndex) {
		// Coder values follow the 4-byte timer: index 0 reads offset 4 and index 3 reads offset
		// 16, the last int32 of the 20-byte block; an index outside 0..3 reads past it.
		return coderData.getInt(4 + 4 * coderIndex);
	}

	@Override
	public float extractTimerValue(final ByteBuffer coderData) {
		// The mask widens the int to an unsigned long before dividing, so a raw word of -1 gives
		// 4294967295 microseconds, about 4294.97 seconds, instead of a negative time.
		return (coderData.getInt(0) & 0xFFFFFFFFL) / 1_000_000f;
	}
}
