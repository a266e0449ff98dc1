package fr.m2m.hal.settings.data.interfaces;

/**
 * Signal delivered by a salvo.
 */
public enum ESignalType {
	RF, ENVELOPE
}
