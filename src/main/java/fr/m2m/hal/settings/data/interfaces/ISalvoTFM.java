package fr.m2m.hal.settings.data.interfaces;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A TFM salvo: full matrix capture and the image computed from it. Gains in dB.
 */
public interface ISalvoTFM extends ISalvoBase {

	@Override
	ITimeslotTFM getTimeslot(int index);
	int getTofXCount();
	int getTofYCount();
	int getPixelXCount();
	int getPixelYCount();
	boolean isDoubleBankModeEnabled();
	boolean isTofERIdentical();
	boolean isEnabled();
	boolean isFMCEnabled();
	boolean isPixelDataEnabled();
	boolean isEchoDynXEnabled();
	boolean isEchoDynZEnabled();
	boolean isPCIEnabled();
	boolean isBoostEnabled();
	double getAnalogicGainOnElementaryChannel();
	double getFirstNumericGainOnSum();
	double getSecondNumericGainOnSum();
	ETfmEnvelopeMode getEnvelopeMode();
	List<Double> getEnvelopeFilterCoef();
	EFilterMode getFilterMode();
	List<Double> getColummHighPassFilterCoeff();
	int getTCGFirstColumn();
	List<ITCGCurve> getTCGCurves();
	double getDt();
	/**
	 * @return the time of flights (doubles in µs, grid after grid of TofX x TofY), null when the
	 *         firmware is to receive none
	 */
	ByteBuffer getTimesOfFlight();
}
