/*
 * Declares the ATFM firmware's full settings: one emission and one reception transducer with their
 * calibration, the trigger, the coder and its simulation, then the timing and gains. Unlike the
 * generic settings, there is no salvo list, so PRF, sampling delay, sampling depth and gains are
 * given once for the whole acquisition.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.ITrigger;

/**
 * Full settings of the ATFM firmware: one transducer pair. Times in µs, PRF in MHz, gains in dB.
 */
public interface IFullSettingsDataATFM extends IFullSettingsData {

	ITransducerEmission getTransducerEmission();
	ITransducerReception getTransducerReception();
	ITransducerCalibration getTransducerCalibration();
	ITrigger getTrigger();
	ICoder getCoder();
	ICoderSimu getCoderSimu();
	double getPRF();
	double getSamplingDelay();
	double getSamplingDepth();
	double getAnalogicGainOnElementaryChannel();
	double getFirstNumericGainOnSum();
	double getSecondNumericGainOnSum();
	/**
	 * A further numeric gain on the sum, apart from the first and second ones.
	 */
	double getNumericGainOnSumOfProfil();
}
