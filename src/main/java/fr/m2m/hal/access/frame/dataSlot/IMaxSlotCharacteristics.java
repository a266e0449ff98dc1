package fr.m2m.hal.access.frame.dataSlot;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Characteristics of the max slot of a frame, by salvo and gate. Addresses are relative to the
 * slot.
 */
public interface IMaxSlotCharacteristics {

	Set<Integer> getGateIds(int salvoIndex);

	int getMaxCount(int salvoIndex, int gateId);

	int getMaxAddress(int salvoIndex, int gateId);

	int getMaxSize(int salvoIndex, int gateId);

	int getMaxDataAddress(int salvoIndex, int gateId);

	int getMaxDataSize(int salvoIndex, int gateId);

	float extractMaxValue(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	int extractMaxSampleIndex(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxValidity(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxNotDetected(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);

	boolean extractMaxSynchroLoss(int salvoIndex, int gateId, ByteBuffer maxData, int maxIndex);
}
