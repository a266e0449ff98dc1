/*
 * Holds one measurement gate as public mutable fields filled in by the caller, and serves them
 * through IGate. Per-timeslot start and length live in two maps keyed by timeslot index: setDelay
 * and setDepth write them, and getDelay and getLength read them.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.EGatePeakDetectionMode;
import fr.m2m.hal.settings.data.interfaces.EGateThresholdType;
import fr.m2m.hal.settings.data.interfaces.IGate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A measurement gate; start (delays) and length (depths) in µs per timeslot index.
 */
public class Gate implements IGate {

	public int id;
	public int synchroId;
	public boolean isReferentGateForSynchro;
	public boolean isSynchronized;
	public EGateThresholdType thresholdType;
	public EGatePeakDetectionMode peakDetectionMode;
	public double threshold;
	public boolean isPeakEnabled;
	/**
	 * A TreeSet, so the live set returned by getSignalEnabled iterates in ascending order and
	 * ignores duplicates.
	 */
	public Set<Integer> signalEnabled = new TreeSet<>();
	/**
	 * Keyed by timeslot index; for an index with no entry, getDelay unboxes a null Double and
	 * throws NullPointerException.
	 */
	public final Map<Integer, Double> delays = new HashMap<>();
	public final Map<Integer, Double> depths = new HashMap<>();

	/**
	 * A second call for the same timeslot replaces the earlier start.
	 */
	public void setDelay(final int timeslotIdx, final double start) {
		this.delays.put(timeslotIdx, start);
	}

	public void setDepth(final int timeslotIdx, final double depth) {
		this.depths.put(timeslotIdx, depth);
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public Set<Integer> getSignalEnabled() {
		return this.signalEnabled;
	}

	@Override
	public double getLength(final int timeslotIdx) {
		// The length is stored in depths through setDepth; an index never set throws
		// NullPointerException on unboxing.
		return this.depths.get(timeslotIdx);
	}

	@Override
	public boolean isPeakEnabled() {
		return this.isPeakEnabled;
	}

	@Override
	public double getDelay(final int timeslotIdx) {
		return this.delays.get(timeslotIdx);
	}

	@Override
	public boolean isSynchronized() {
		return this.isSynchronized;
	}

	@Override
	public int getSynchroId() {
		return this.synchroId;
	}

	@Override
	public double getThreshold() {
		return this.threshold;
	}

	@Override
	public EGateThresholdType getThresholdType() {
		return this.thresholdType;
	}

	@Override
	public EGatePeakDetectionMode getPeakDetectionMode() {
		return this.peakDetectionMode;
	}
}
