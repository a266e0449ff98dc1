package fr.m2m.hal.access.frame;

import java.nio.ByteBuffer;

/**
 * Characteristics of the header of a frame. Addresses are relative to the frame start; an absent
 * slot has address and size 0.
 */
public interface IHeaderCharacteristics {

	int getFrameVersion();

	int getFrameSize();

	int getFrameId();

	int getSettingsMajorId();

	int getSettingsMinorId();

	int getCoderCount();

	int getCoderDataAddress();

	int getCoderDataSize();

	int getDataSlotAddress();

	int getDataSlotSize();

	int getMaxSlotAddress();

	int getMaxSlotSize();

	int getFmcDataSlotAddress();

	int getFmcDataSlotSize();

	int getSwSlotAddress();

	int getSwSlotSize();

	int getFooterAddress();

	int getFooterSize();

	/**
	 * @return the value of coder coderIndex, from the coder data
	 */
	int extractCoderValue(ByteBuffer coderData, int coderIndex);

	/**
	 * @return the timer value (s), from the coder data
	 */
	float extractTimerValue(ByteBuffer coderData);
}
