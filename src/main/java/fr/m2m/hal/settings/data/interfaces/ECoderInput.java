package fr.m2m.hal.settings.data.interfaces;

/**
 * Coder inputs; the index is the coder number.
 */
public enum ECoderInput {
	INPUT_1(0), INPUT_2(1), INPUT_3(2), INPUT_TRIGGER(3), INPUT_TIME(4);

	private final int idx;

	ECoderInput(final int idx) {
		this.idx = idx;
	}

	public int getIdx() {
		return this.idx;
	}
}
