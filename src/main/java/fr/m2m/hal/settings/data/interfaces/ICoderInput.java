/*
 * Declares how one coder input counts its tops and whether it is inverted.
 */
package fr.m2m.hal.settings.data.interfaces;

/**
 * One coder input.
 */
public interface ICoderInput {

	ECoderTopDetectionMode getTopDetectionMode();
	boolean isInverted();
}
