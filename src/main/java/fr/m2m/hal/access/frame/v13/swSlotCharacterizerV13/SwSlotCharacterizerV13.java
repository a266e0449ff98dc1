package fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13;

import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics;
import fr.m2m.hal.access.frame.swSlot.ASwSlotCharacterizer;
import fr.m2m.hal.access.frame.swSlot.ISalvoCharacteristics;
import fr.m2m.hal.exceptions.HALInvalidDataException;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Software slot characterizer for v1.3 frame format: int32 marker, int32 firmware frame duration
 * (us), int32 software generation duration (us), int16 salvo count, the salvo records, int16 end
 * marker (layout in FrameCharacterizer). An empty slot stands for a frame without software slot.
 */
public class SwSlotCharacterizerV13 extends ASwSlotCharacterizer {

	/** salvo address in the slot, by salvo id */
	private final Map<Integer, Integer> salvoAddress = new LinkedHashMap<>();
	/** salvo info, by salvo id */
	private final Map<Integer, ISalvoCharacteristics> salvoInfo = new LinkedHashMap<>();
	private boolean empty = true;

	/**
	 * @param slot software slot, at position 0, limit at the slot end
	 * 
	 * @return Characterized software slot
	 */
	public static SwSlotCharacterizerV13 characterizeSwSlot(final ByteBuffer slot) {
		SwSlotCharacterizerV13 characterizer = new SwSlotCharacterizerV13();
		if (slot.limit() > 0) {
			characterizer.empty = false;
			int salvoCount = slot.getShort(12);
			int position = 14;
			for (int salvo = 0; salvo < salvoCount; salvo++) {
				ISalvoCharacteristics salvoCharacteristics = SalvoCharacterizerV13.characterizeSalvo(subBufferView(slot, position));
				characterizer.salvoAddress.put(salvoCharacteristics.getSalvoId(), position);
				characterizer.salvoInfo.put(salvoCharacteristics.getSalvoId(), salvoCharacteristics);
				position += salvoCharacteristics.getSalvoSize();
			}
		}
		return characterizer;
	}

	@Override
	protected ISalvoCharacteristics getSalvoCharacteristics(final int aSalvoId) {
		ISalvoCharacteristics salvo = this.salvoInfo.get(aSalvoId);
		if (salvo == null) {
			throw new HALInvalidDataException("salvo " + aSalvoId);
		}
		return salvo;
	}

	@Override
	public boolean isEmpty() {
		return this.empty;
	}

	@Override
	public Set<Integer> getSalvoIds() {
		return this.salvoInfo.keySet();
	}

	@Override
	public int getSalvoAddress(final int salvoId) {
		// refuses an unknown salvo id
		getSalvoCharacteristics(salvoId);
		return this.salvoAddress.get(salvoId);
	}

	@Override
	public IShotCharacteristics.EnumShotType getShotType(final int salvoId) {
		return getSalvoCharacteristics(salvoId).getTfmSalvoCharacteristics() != null
				? IShotCharacteristics.EnumShotType.TFM : IShotCharacteristics.EnumShotType.GATE;
	}

	@Override
	public boolean hasFrameStatistics() {
		return !this.empty;
	}

	/**
	 * @return the address of the firmware and software frame durations (int32 us each)
	 */
	@Override
	public int getFrameStatisticsDataAddress() {
		return 4;
	}

	@Override
	public int getFrameStatisticsDataSize() {
		return 8;
	}

	@Override
	public float extractFrameGenerationDuration(final ByteBuffer frameStatisticsBuffer) {
		return frameStatisticsBuffer.getInt(4) / 1_000_000f;
	}
}
