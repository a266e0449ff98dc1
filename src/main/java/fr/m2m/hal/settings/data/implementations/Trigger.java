/*
 * Frame trigger settings held in public fields and returned unchanged: trigger type, timer and
 * visualization timer frequencies, whether inhibition is active, and coder step; the agregators
 * return the trigger of an acquisition-trigger partial instead once one is set.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.ITrigger;

/**
 * What starts a frame; frequencies in Hz, coderStep in coder tops per frame.
 */
public class Trigger implements ITrigger {

	public ETriggerType type;
	public double timerFrequency;
	public double visualizationTimerFrequency;
	public boolean inhibActive;
	public int coderStep;

	@Override
	public ETriggerType getType() {
		return this.type;
	}

	@Override
	public double getTimerFrequency() {
		return this.timerFrequency;
	}

	@Override
	public double getVisualizationTimerFrequency() {
		return this.visualizationTimerFrequency;
	}

	@Override
	public boolean isInhibActive() {
		return this.inhibActive;
	}

	@Override
	public int getCoderStep() {
		return this.coderStep;
	}
}
