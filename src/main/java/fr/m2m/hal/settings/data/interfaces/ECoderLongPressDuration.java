package fr.m2m.hal.settings.data.interfaces;

/**
 * Long press duration of a coder button, in seconds as the firmware counts it.
 */
public enum ECoderLongPressDuration {
	ONE_SECOND(1), TWO_SECONDS(2), THREE_SECONDS(3);

	private final int fwValue;

	ECoderLongPressDuration(final int fwValue) {
		this.fwValue = fwValue;
	}

	public int getFwValue() {
		return this.fwValue;
	}
}
