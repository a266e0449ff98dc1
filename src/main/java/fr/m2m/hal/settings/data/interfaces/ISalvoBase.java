package fr.m2m.hal.settings.data.interfaces;

import java.util.List;

/**
 * A salvo: timeslots fired one after the other with one transducer pair. Times in µs, PRF in MHz.
 */
public interface ISalvoBase {

	int getTimeslotCount();
	ITimeslotBase getTimeslot(int index);
	List<ITimeslotBase> getTimeslots();
	ITransducerEmission getTransducerEmission();
	ITransducerReception getTransducerReception();
	double getPRF();
	double getSamplingDelay();
	double getSamplingDelayOffset();
	double getSamplingDepth();
}
