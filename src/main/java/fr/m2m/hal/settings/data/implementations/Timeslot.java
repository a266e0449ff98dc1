/*
 * Standard-salvo timeslot that adds an optional TCG curve to the fields of ATimeslotBase;
 * cloneSettings copies it through the private constructor.
 */
package fr.m2m.hal.settings.data.implementations;

import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;

/**
 * A timeslot of a standard salvo; tcgCurve null means no TCG.
 */
public class Timeslot extends ATimeslotBase implements ITimeslot {

	public ITCGCurve tcgCurve;

	public Timeslot() {
	}

	/**
	 * The copy shares the same ITCGCurve object as the source.
	 */
	private Timeslot(final Timeslot source) {
		super(source);
		this.tcgCurve = source.tcgCurve;
	}

	@Override
	public Timeslot cloneSettings() {
		return new Timeslot(this);
	}

	@Override
	public ITCGCurve getTCGCurve() {
		return this.tcgCurve;
	}

	@Override
	public double getEmissionDelay(final int channel) {
		return this.emissionDelays.get(channel);
	}
}
