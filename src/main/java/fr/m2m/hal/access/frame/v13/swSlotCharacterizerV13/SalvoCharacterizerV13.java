package fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13;

import fr.m2m.hal.access.frame.ACharacterizer;
import fr.m2m.hal.access.frame.swSlot.ISalvoCharacteristics;

import java.nio.ByteBuffer;

/**
 * Helper class to create a characterizer for a single salvo.
 */
public abstract class SalvoCharacterizerV13 extends ACharacterizer implements ISalvoCharacteristics {

	/**
	 * @param salvo salvo data buffer (start at salvo id)
	 * 
	 * @return Characterized salvo
	 */
	public static ISalvoCharacteristics characterizeSalvo(final ByteBuffer salvo) {
		int begin = salvo.position();

		ISalvoCharacteristics charac = null;
		// The type follows the 2-byte salvo id and is read without moving the position, so the
		// chosen characterizer re-reads the header from the start. Type 1 goes to TFM, type 0 goes
		// to gate with saturation disabled, and anything else throws.
		int type = salvo.getShort(begin + 2); // 2 bytes
		if (type == 1) {
			charac = TFMSalvoCharacterizerV13.characterizeSalvo(salvo);
		} else if (type == 0) {
			charac = GateSalvoCharacterizerV13.characterizeSalvo(salvo, false);
		} else {
			throw new UnsupportedOperationException();
		}

		return charac;
	}
}
