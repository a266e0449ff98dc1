/*
 * Builds the integer FIR coefficient set for one reception. The FIR mode picks the pass band, and
 * any open side of the band comes from the platform's phased-array or mono limits. The default
 * mode returns a fixed 64-tap table, and only for a mono, non-TOFD reception sampled at exactly
 * 100.0. Every other band is turned into a 64-tap windowed-sinc band-pass filter, normalised to
 * unit gain at the band centre and optionally apodised. The coefficients are then scaled so the
 * largest magnitude is 127, rounded, and returned with a multiplier and the band edges in Hz.
 */
package fr.m2m.hal.platform.portable.generic.gen1;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

/**
 * Classe permettant de calculer et extraire les caractéristique du FIR.
 */
public class FIRComputerGen1 implements IFIRComputer {

	/**
	 * Nombre de coefficients du FIR.
	 */
	private static final int		NB_COEFF_FIR = 64;

	/**
	 * Supplies the apodization switch and window coefficients, and the mono and phased-array
	 * frequency limits used to close one-sided bands.
	 */
	private final IPlatformGenericPropertiesGen1	platformProperties;

	public FIRComputerGen1(final IPlatformGenericPropertiesGen1 platformProperties){
		this.platformProperties = platformProperties;
	}


	/**
	 * Pour une réception donnée, restitution du jeu de coefficients FIR selon le mode FIR défini.
	 *
	 * @param transducerR Réception concernée
	 * @param fir         Paramètres du FIR
	 *
	 * @return Coefficients du FIR, ou null si aucun FIR n'est appliqué
	 */
	@Override
	public FIRCoeff computeFIR(final ITransducerReception transducerR,
		final IFIR fir) {

		// A phased-array reception takes its missing band edge from the PA limits, and any other
		// reception takes it from the mono limits.
		final boolean multi = transducerR.isPhasedArray();
		final boolean apodization= platformProperties.getFIRApodizationEnabled();
		final double a0 = platformProperties.getFIRApodizationCoefA0();
		final double a1 = platformProperties.getFIRApodizationCoefA1();
		final double a2 = platformProperties.getFIRApodizationCoefA2();
		final double a3 = platformProperties.getFIRApodizationCoefA3();
		final double a4 = platformProperties.getFIRApodizationCoefA4();
		final double samplingFrequency = transducerR.getSamplingFrequency();

		double freqMin;
		double freqMax;

		// For example, FIR_HIGHPASS with a minimum of 2 on a phased array gives the band [2,
		// getPaFIRFreqMax()].
		switch (fir.getFIRMode()) {
			case FIR_HIGHPASS:
				freqMin = fir.getMinFrequency();
				freqMax = multi ? platformProperties.getPaFIRFreqMax() : platformProperties
					.getMonoFIRFreqMax();
				break;
			case FIR_LOWPASS:
				freqMin = multi ? platformProperties.getPaFIRFreqMin() : platformProperties
					.getMonoFIRFreqMin();
				freqMax = fir.getMaxFrequency();
				break;
			case FIR_BANDPASS:
				freqMin = fir.getMinFrequency();
				freqMax = fir.getMaxFrequency();
				break;
			case FIR_DEFAULT:
				// Double.compare needs the sampling frequency to equal 100.0 exactly; in any other
				// case the default mode applies no filter and returns null.
				if(multi || transducerR.isTofd() || Double.compare(samplingFrequency, 100.0)!=0){
					return null;
				}
				return computeCoeffsFir_Mono100Mhz();
			case FIR_OFF:
				return null;
			default:
				throw new HALUnsupportedOperationException();
		}

		return computeCoeffs_FIR_bande(freqMin, freqMax, samplingFrequency, apodization,a0,a1,a2,a3,a4);
	}


	private FIRCoeff computeCoeffsFir_Mono100Mhz(){
		final int[] coeff = new int[] {
			0,     0,     0,     0,     0,     0,     0,     0,
			0,     0,     0,     0,     0,     0,     0,     0,
			0,     0,     0,     0,     0,     0,     0,     0,
			0,     0,     0,     0,    -5,    -2,    60,   127,
			77,    -4,   -12,     1,     1,     0,     0,     0,
			0,     0,     0,     0,     0,     0,     0,     0,
			0,     0,     0,     0,     0,     0,     0,     0,
			0,     0,     0,     0,     0,     0,     0,     0
		};

		// The band edges are multiplied by 1e6 so they are in Hz, as in the computed-band result.
		return new FIRCoeff(coeff, 130, platformProperties.getMonoFIRFreqMin() * 1e6, platformProperties.getMonoFIRFreqMax() * 1e6);
	}

	private FIRCoeff computeCoeffs_FIR_bande(final double pFreq1, final double pFreq2, final double pFreqNum,final boolean apodization,final double a0,final double a1,final double a2,final double a3,final double a4) {

		final int N = NB_COEFF_FIR;

		if (LogSettings.LOG_FIR_FREQUENCY) {
			LogSettings.printLn("---------------------------------------------------");
			LogSettings.printLn("FIR informations:");
			LogSettings.printLn();
			LogSettings.printLn("FIR type = BP");
			LogSettings.printLn("FIR low frequency = " + pFreq1 + " MHz");
			LogSettings.printLn("FIR high frequency = " + pFreq2 + " MHz");
			LogSettings.printLn("---------------------------------------------------");

		}

		final double Coef_fir[] = new double[N];

		double _lFreq1 = pFreq1;
		double _lFreq2 = pFreq2;
		double _lFreqNum = pFreqNum;

		// The inputs are in MHz. Only the ratios to the sampling frequency affect the
		// coefficients, but the Hz values are what FIRCoeff receives.
		_lFreq1 *= 1e6;
		_lFreq2 *= 1e6;
		_lFreqNum *= 1e6;

		// Cut-off frequencies in radian
		final double Omeg1 = 2.0 * Math.PI * _lFreq1 / _lFreqNum;
		final double Omeg2 = 2.0 * Math.PI * _lFreq2 / _lFreqNum;

		// DFT (to calculate filter response)
		double dft_re = 0.0;
		double dft_im = 0.0;

		// Calculated coefficients
		for (int i = 0, j = -(N / 2); i < N; i++, j++) {

			final double Coef;
			if (i != (N / 2)) {
				Coef = (Math.sin(j * Omeg2) - Math.sin(j * Omeg1)) / j;
			} else {
				Coef = Omeg2 - Omeg1;
			}

			Coef_fir[i] = Coef;

			// This is -2π·i·fc/fs, with fc the band centre (f1+f2)/2, so the sums give the
			// filter's response at the centre frequency.
			final double angle_temp = -((i * Math.PI) * (_lFreq1 + _lFreq2)) / _lFreqNum;

			dft_re += Coef * Math.cos(angle_temp);
			dft_im += Coef * Math.sin(angle_temp);
		}

		// PIC Response
		final double dft_Module = Math.sqrt(dft_re * dft_re + dft_im * dft_im);

		double max_ponderated_coeff = 0.0;
		// Normalized coefficients
		for (int k = Coef_fir.length; --k >=0; ) {
			Coef_fir[k] /= dft_Module;

			if(apodization){
				// A five-term cosine-sum window over k/(N-1), with the terms' signs alternating.
				final double dcos_fir_temp = a0 - a1 * Math.cos(2.0 * Math.PI * k / (N-1)) + a2 * Math.cos(4.0 * Math.PI * k / (N-1)) - a3 * Math.cos(6.0 * Math.PI * k / (N-1)) + a4 * Math.cos(8.0 * Math.PI * k / (N-1));
				Coef_fir[k] *= dcos_fir_temp;
			}
			max_ponderated_coeff = Math.max(max_ponderated_coeff, Math.abs(Coef_fir[k]));
		}

		// For example, a largest magnitude of 0.5 gives a factor of 254, so that tap becomes 127.
		final double coeff_multi = 127 / max_ponderated_coeff;

		for (int i = 0; i < N; i++) {
			Coef_fir[i] *= coeff_multi;
		}

		final int coeffsInt [] = new int[Coef_fir.length];
		for(int i=0;i<coeffsInt.length;i++){
			coeffsInt[i] = (int) Math.round(Coef_fir[i]);
		}

		// The cast truncates. With coeff_multi = 254, 32767/254 - 0.5 ≈ 128.50, which gives 128.
		final int fir_mult_coeff = (int)(32767.0 / coeff_multi - 0.5);

		return new FIRCoeff(coeffsInt, fir_mult_coeff,_lFreq1,_lFreq2);
	}
}
