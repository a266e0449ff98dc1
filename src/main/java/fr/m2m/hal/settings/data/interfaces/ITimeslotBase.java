package fr.m2m.hal.settings.data.interfaces;

import java.util.Map;
import java.util.Set;

/**
 * One shot of a salvo; its active channels are those that have a delay (µs).
 */
public interface ITimeslotBase {

	Set<Integer> getEmissionActiveChannels();
	Set<Integer> getReceptionActiveChannels();
	ITimeslotBase cloneSettings();
	Map<Integer, Double> getReceptionDelays();
	double getReceptionDelay(int channel);
}
