/*
 * Lists the reception averaging factors; each constant carries its count of averaged shots, 1 when
 * disabled.
 */
package fr.m2m.hal.settings.data.interfaces;

/**
 * Shots averaged by the reception.
 */
public enum EAverageMode {
	DISABLED(1), AVERAGE_2(2), AVERAGE_4(4), AVERAGE_8(8), AVERAGE_16(16);

	private final int step;

	EAverageMode(final int step) {
		this.step = step;
	}

	public int getStep() {
		return this.step;
	}
}
