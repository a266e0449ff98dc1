package fr.m2m.hal.settings.data.interfaces;

import java.util.List;

/**
 * A conventional or phased array salvo of the standard firmware. Gains in dB.
 */
public interface ISalvo extends ISalvoBase {

	@Override
	ITimeslot getTimeslot(int index);
	IFIR getFIR();
	List<IGate> getGates();
	ESignalType getSignalType();
	boolean isIirFilterEnabled();
	List<Double> getBeamBalancingGains();
	double getAnalogicGainOnElementaryChannel();
	double getFirstNumericGainOnSum();
	double getSecondNumericGainOnSum();
}
