/*
 * Describes a max slot that is always empty: every salvo reports no gate ids, and every count,
 * address and size is 0 whatever salvo and gate are asked for.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.dataSlot.IMaxSlotCharacteristics;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

/**
 * Max slot characterizer of frame versions 12 and 13, which carry no max slot: no gate has a max.
 */
public class MaxSlotCharacterizer extends ACharacterizer implements IMaxSlotCharacteristics {

	@Override
	public Set<Integer> getGateIds(final int salvoIndex) {
		// Returns an empty set on every call, so a caller iterating over gate ids never reaches
		// the extractors.
		return Collections.emptySet();
	}

	@Override
	public int getMaxCount(final int salvoIndex, final int gateId) {
		// A max count of 0 means no maxIndex is valid for any gate.
		return 0;
	}

	@Override
	public int getMaxAddress(final int salvoIndex, final int gateId) {
		return 0;
	}

	@Override
	public int getMaxSize(final int salvoIndex, final int gateId) {
		return 0;
	}

	@Override
	public int getMaxDataAddress(final int salvoIndex, final int gateId) {
		return 0;
	}

	@Override
	public int getMaxDataSize(final int salvoIndex, final int gateId) {
		return 0;
	}

	@Override
	public float extractMaxValue(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		// No max exists, so every extractor throws IndexOutOfBoundsException for any index, gate
		// or buffer, including an empty one.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int extractMaxSampleIndex(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public boolean extractMaxValidity(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public boolean extractMaxNotDetected(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public boolean extractMaxSynchroLoss(final int salvoIndex, final int gateId, final ByteBuffer maxData, final int maxIndex) {
		throw new IndexOutOfBoundsException();
	}
}
