package fr.m2m.hal.access.frame.v13;

import fr.m2m.hal.access.frame.IHeaderAddresses;

/**
 * Header layout of frame versions 12 and 13, byte offsets from the frame start (native byte
 * order, addresses from the frame start, an absent slot has address and size 0):
 * 
 * <pre>
 *  +0  int32 magic 0xFFCEACEA          +4  int16 frame version (12, 13)
 *  +6  int16 frame type (0 FW, 1 SW)   +8  int32 frame size
 *  +12 int32 frame id                  +16 int16 settings major id, +18 int16 settings minor id
 *  +20 int16 coder count (0..4)        +22 int16 reserved
 *  +24 coder data, 20 bytes: uint32 timer (us), then 4 x int32 coder values
 *  +44 int32 data (shot) slot address, +48 size
 *  +52 int32 FMC slot address,         +56 size
 *  +60 int32 footer address,           +64 size
 *  +68 int32 reserved                  (version 12 header ends here: 72 bytes)
 *  +72 int32 SW slot address,          +76 size
 *  +80 int32 FW autotest slot address, +84 size (version 13 header: 88 bytes)
 * </pre>
 * 
 * Frames of these versions have no max slot.
 */
public class HeaderAddressesV13 implements IHeaderAddresses {

	public static final int MAGIC = 0xFFCEACEA;
	public static final int ADDR_FRAME_VERSION = 4;
	public static final int ADDR_FRAME_TYPE = 6;
	public static final int ADDR_FRAME_SIZE = 8;
	public static final int ADDR_FRAME_ID = 12;
	public static final int ADDR_SETTINGS_MAJOR_ID = 16;
	public static final int ADDR_SETTINGS_MINOR_ID = 18;
	public static final int ADDR_CODER_COUNT = 20;
	public static final int ADDR_CODER_DATA = 24;
	public static final int CODER_DATA_SIZE = 20;
	public static final int ADDR_SLOT_SHOT = 44;
	public static final int ADDR_SLOT_FMC = 52;
	public static final int ADDR_FOOTER = 60;
	public static final int ADDR_SLOT_SW = 72;
	public static final int ADDR_SLOT_FW_AUTOTEST = 80;
	public static final int HEADER_SIZE_V12 = 72;
	public static final int HEADER_SIZE_V13 = 88;

	@Override
	public int getAddrFrameVersion() {
		return ADDR_FRAME_VERSION;
	}

	@Override
	public int getAddrFrameType() {
		return ADDR_FRAME_TYPE;
	}

	@Override
	public int getAddrFrameSize() {
		return ADDR_FRAME_SIZE;
	}

	@Override
	public int getAddrSlotShotAddr() {
		return ADDR_SLOT_SHOT;
	}

	@Override
	public int getAddrSlotShotSize() {
		return ADDR_SLOT_SHOT + 4;
	}

	@Override
	public int getAddrSlotFmcAddr() {
		return ADDR_SLOT_FMC;
	}

	@Override
	public int getAddrSlotFmcSize() {
		return ADDR_SLOT_FMC + 4;
	}

	@Override
	public int getAddrSlotSwAddr() {
		return ADDR_SLOT_SW;
	}

	@Override
	public int getAddrSlotSwSize() {
		return ADDR_SLOT_SW + 4;
	}

	@Override
	public int getAddrSlotFwAutoTestAddr() {
		return ADDR_SLOT_FW_AUTOTEST;
	}

	@Override
	public int getAddrSlotFwAutoTestSize() {
		return ADDR_SLOT_FW_AUTOTEST + 4;
	}

	@Override
	public int getAddrFooterAddr() {
		return ADDR_FOOTER;
	}

	@Override
	public int getAddrFooterSize() {
		return ADDR_FOOTER + 4;
	}
}
