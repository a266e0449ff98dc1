package fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.swSlot.IImageCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ITfmSalvoCharacteristics;
import fr.m2m.hal.access.frame.v13.dataSlotCharacterizerV13.GateShotCharacterizerV13;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * TFM salvo characterizer for v1.3 frame format: int16 salvo id, int16 type (1), gain data, int16
 * image count, then the images back to back.
 */
public class TFMSalvoCharacterizerV13 extends ACharacterizer implements ITfmSalvoCharacteristics {
	/** gain data address in the salvo */
	private static final int GAIN_DATA_ADDRESS = 4;
	/** salvo Id */
	private int salvoId;
	/** salvo size (bytes) */
	private int salvoSize;
	/** image address in the salvo, by image id */
	private final Map<Integer, Integer> imageAddress = new LinkedHashMap<>();
	/** image info, by image id */
	private final Map<Integer, IImageCharacteristics> imageInfo = new LinkedHashMap<>();

	/**
	 * @param salvo salvo data buffer (start at salvo id)
	 * 
	 * @return Characterized salvo
	 */
	public static TFMSalvoCharacterizerV13 characterizeSalvo(final ByteBuffer salvo) {
		TFMSalvoCharacterizerV13 characterizer = new TFMSalvoCharacterizerV13();
		int begin = salvo.position();
		characterizer.salvoId = salvo.getShort(begin);
		if (salvo.getShort(begin + 2) != 1) {
			throw new IllegalStateException();
		}
		int position = begin + GAIN_DATA_ADDRESS + GateShotCharacterizerV13.GAIN_DATA_SIZE;
		int imageCount = salvo.getShort(position);
		position += 2;
		for (int image = 0; image < imageCount; image++) {
			// each image is read from a view at position 0, where its addresses are relative
			IImageCharacteristics imageCharacteristics = ImageCharacterizerV13.characterizeImage(subBufferView(salvo, position));
			characterizer.imageAddress.put(imageCharacteristics.getImageId(), position - begin);
			characterizer.imageInfo.put(imageCharacteristics.getImageId(), imageCharacteristics);
			position += imageCharacteristics.getImageSize();
		}
		characterizer.salvoSize = position - begin;
		return characterizer;
	}

	@Override
	public Integer getSalvoId() {
		return this.salvoId;
	}

	@Override
	public int getSalvoSize() {
		return this.salvoSize;
	}

	@Override
	public boolean hasGainData() {
		return true;
	}

	@Override
	public int getGainDataAddress() {
		return GAIN_DATA_ADDRESS;
	}

	@Override
	public int getGainDataSize() {
		return GateShotCharacterizerV13.GAIN_DATA_SIZE;
	}

	@Override
	public Set<Integer> getImageIds() {
		return this.imageInfo.keySet();
	}

	@Override
	public int getImageAddress(final int imageId) {
		return this.imageAddress.get(imageId);
	}

	@Override
	public int getImageSize(final int imageId) {
		return this.imageInfo.get(imageId).getImageSize();
	}

	@Override
	public IImageCharacteristics getImageCharacteristics(final int imageId) {
		return this.imageInfo.get(imageId);
	}

	@Override
	public float extractGainAna(final ByteBuffer gainData) {
		return GateShotCharacterizerV13.decodeGain(gainData, 0);
	}

	@Override
	public float extractGainNum1(final ByteBuffer gainData) {
		return GateShotCharacterizerV13.decodeGain(gainData, 1);
	}

	@Override
	public float extractGainNum2(final ByteBuffer gainData) {
		return GateShotCharacterizerV13.decodeGain(gainData, 2);
	}
}
