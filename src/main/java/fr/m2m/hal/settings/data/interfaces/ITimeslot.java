package fr.m2m.hal.settings.data.interfaces;

/**
 * A timeslot of a standard salvo.
 */
public interface ITimeslot extends ITimeslotBase {

	ITCGCurve getTCGCurve();
	double getEmissionDelay(int channel);
}
