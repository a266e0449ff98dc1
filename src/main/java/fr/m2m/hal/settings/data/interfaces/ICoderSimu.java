package fr.m2m.hal.settings.data.interfaces;

/**
 * Coder simulation per input; frequency in Hz.
 */
public interface ICoderSimu {

	boolean isDirectionInverted(ECoderInput input);
	double getFrequency(ECoderInput input);
	boolean isSimuEnabled(ECoderInput input);
}
