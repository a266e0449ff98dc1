package fr.m2m.hal.settings.data.interfaces;

/**
 * What starts a frame; frequencies in Hz.
 */
public interface ITrigger {

	ETriggerType getType();
	double getTimerFrequency();
	double getVisualizationTimerFrequency();
	boolean isInhibActive();
	int getCoderStep();
}
