package fr.m2m.hal.access.frame.swSlot;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Characteristics of a TFM salvo of the software slot. Addresses are relative to the salvo.
 */
public interface ITfmSalvoCharacteristics extends ISalvoCharacteristics {

	@Override
	default ITfmSalvoCharacteristics getTfmSalvoCharacteristics() {
		return this;
	}

	int getGainDataAddress();

	int getGainDataSize();

	Set<Integer> getImageIds();

	int getImageAddress(int imageId);

	int getImageSize(int imageId);

	IImageCharacteristics getImageCharacteristics(int imageId);

	float extractGainAna(ByteBuffer gainData);

	float extractGainNum1(ByteBuffer gainData);

	float extractGainNum2(ByteBuffer gainData);
}
