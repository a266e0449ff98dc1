package fr.m2m.hal.access.frame.swSlot;

/**
 * Characteristics of one salvo record of the software slot.
 */
public interface ISalvoCharacteristics {

	Integer getSalvoId();

	/**
	 * @return the record size (bytes)
	 */
	int getSalvoSize();

	boolean hasGainData();

	/**
	 * @return the TFM part of the salvo, null for a salvo of another kind
	 */
	default ITfmSalvoCharacteristics getTfmSalvoCharacteristics() {
		return null;
	}

	/**
	 * @return the gate part of the salvo, null for a salvo of another kind
	 */
	default IGateSalvoCharacteristics getGateSalvoCharacteristics() {
		return null;
	}
}
