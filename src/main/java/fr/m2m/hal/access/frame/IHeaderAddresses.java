package fr.m2m.hal.access.frame;

/**
 * Byte offsets of the header fields a software frame rewrites, from the frame start.
 */
public interface IHeaderAddresses {

	int getAddrFrameVersion();

	int getAddrFrameType();

	int getAddrFrameSize();

	int getAddrSlotShotAddr();

	int getAddrSlotShotSize();

	int getAddrSlotFmcAddr();

	int getAddrSlotFmcSize();

	int getAddrSlotSwAddr();

	int getAddrSlotSwSize();

	int getAddrSlotFwAutoTestAddr();

	int getAddrSlotFwAutoTestSize();

	int getAddrFooterAddr();

	int getAddrFooterSize();
}
