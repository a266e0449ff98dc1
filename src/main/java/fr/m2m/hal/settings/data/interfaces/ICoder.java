package fr.m2m.hal.settings.data.interfaces;

/**
 * The coder inputs; null for an input that is not configured.
 */
public interface ICoder {

	ICoderInput getCoderInput(ECoderInput input);
}
