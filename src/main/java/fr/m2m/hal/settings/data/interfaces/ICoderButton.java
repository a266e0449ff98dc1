package fr.m2m.hal.settings.data.interfaces;

import java.util.Set;

/**
 * A coder input wired to a button whose long press resets coders.
 */
public interface ICoderButton extends ICoderInput {

	ECoderLongPressDuration getLongPressDuration();
	Set<ECoderInput> getCoderInputResetByLongPress();
}
