package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A timeslot's delays (µs) by logical channel; the active channels are the keys of these maps.
 */
public abstract class ATimeslotBase implements ITimeslotBase {

	public Map<Integer, Double> emissionDelays = new TreeMap<>();
	public Map<Integer, Double> receptionDelays = new TreeMap<>();

	protected ATimeslotBase() {
	}

	/**
	 * Deep copy of the delays of source.
	 */
	protected ATimeslotBase(final ATimeslotBase source) {
		this.emissionDelays.putAll(source.emissionDelays);
		this.receptionDelays.putAll(source.receptionDelays);
	}

	@Override
	public Set<Integer> getEmissionActiveChannels() {
		return this.emissionDelays.keySet();
	}

	@Override
	public Set<Integer> getReceptionActiveChannels() {
		return this.receptionDelays.keySet();
	}

	@Override
	public Map<Integer, Double> getReceptionDelays() {
		return this.receptionDelays;
	}

	@Override
	public double getReceptionDelay(final int channel) {
		return this.receptionDelays.get(channel);
	}

	public void setReceptionDelay(final int channel, final double delay) {
		this.receptionDelays.put(channel, delay);
	}
}
