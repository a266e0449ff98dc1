package fr.m2m.hal.settings.data.interfaces;

/**
 * A timeslot of a TFM salvo, with the TOF grids it uses.
 */
public interface ITimeslotTFM extends ITimeslotBase {

	int getEmissionTofGridIndex();
	int getReceptionTofGridIndex(int channel);
}
