package fr.m2m.hal.settings.data.interfaces;

/**
 * What starts a frame.
 */
public enum ETriggerType {
	CONTINUE, TIMER, CODER_INPUT_1, CODER_INPUT_2, CODER_INPUT_3
}
