/*
 * TFM timeslot recording the TOF grid index for emission and, per reception channel, the grid
 * index to use; cloneSettings copies both.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.util.Map;
import java.util.TreeMap;

/**
 * A timeslot of a TFM salvo: the TOF grid of its emission and of each reception channel.
 */
public class TimeslotTFM extends ATimeslotBase implements ITimeslotTFM {

	public int emissionTofGridIndex;
	public Map<Integer, Integer> receptionTofGridIndexes = new TreeMap<>();

	public TimeslotTFM() {
	}

	private TimeslotTFM(final TimeslotTFM source) {
		super(source);
		this.emissionTofGridIndex = source.emissionTofGridIndex;
		// putAll fills the clone's own TreeMap, so later edits to either timeslot's channel map
		// leave the other unchanged.
		this.receptionTofGridIndexes.putAll(source.receptionTofGridIndexes);
	}

	@Override
	public TimeslotTFM cloneSettings() {
		return new TimeslotTFM(this);
	}

	@Override
	public int getEmissionTofGridIndex() {
		return this.emissionTofGridIndex;
	}

	/**
	 * A channel absent from the map gives null from get, and unboxing it throws
	 * NullPointerException.
	 */
	@Override
	public int getReceptionTofGridIndex(final int channel) {
		return this.receptionTofGridIndexes.get(channel);
	}
}
