/*
 * Builds the acquisition information for a settings set. For each salvo it gathers the shot count,
 * the user and maximum shot rates, the salvo durations, the sampling frequency and the gates, then
 * estimates pulser intensity at the user rate and at the maximum rate. getAcquisitionInformation
 * is the entry point: it takes frame sizes from the firmware and software frame-size strategies
 * and passes everything to createAcquisitonInformation, which calls the three abstract duration
 * methods that subclasses supply. Phased-array salvoes also get per-timeslot minimum and maximum
 * intensities over sixteen groups chosen through pulseGroup. HALPPEContext condenses one salvo
 * into flat values, and a native estimator library is loaded at construction.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import com.sun.jna.Native;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IIguanaHALPPEstimator;
import fr.m2m.hal.settings.data.interfaces.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GenericGen2FwGenericAcquisitionInformationGenerator extends AGenericFwGenericAcquisitionInformationGenerator {

	// Fields ----------------------------------------------------------------------------------------------------------

	private final IIguanaHALPPEstimator halppe;

	/**
	 * Shared by every instance; log writes to it at INFO level.
	 */
	private static final Logger logger = Logger.getLogger("HALPPE");

	// Ctor ------------------------------------------------------------------------------------------------------------

	public GenericGen2FwGenericAcquisitionInformationGenerator(final IPlatformProperties platformProperties,
			final File fwRoot, final IHALFirmwareProperties fwProperties, final IPlatformTools tools,
			final IFrameSize frameSizeFw, final IFrameSize frameSizeSw) {
		super(platformProperties, fwProperties, tools, frameSizeFw, frameSizeSw);

		// JNA loads the native library by file name with the interface's options and binds its
		// functions to IIguanaHALPPEstimator; if loading fails, JNA's error propagates out of the
		// constructor, so no instance exists without the estimator.
		halppe = Native.load("HALPPEstimator.dll", IIguanaHALPPEstimator.class, IIguanaHALPPEstimator.OPTIONS);
	}

	// Properties ------------------------------------------------------------------------------------------------------

	protected final IIguanaHALPPEstimator getHalppe() {
		return halppe;
	}

	// Inner class -----------------------------------------------------------------------------------------------------

	protected class HALPPEContext {
		public final double material_time;
		public final double water_time;
		public final double sampling_frequency;
		public final boolean avg_enabled;
		public final int avg_quantity;
		public final boolean conv_enabled;
		public final boolean iir_enabled;
		public final boolean fir_enabled;
		public final boolean envelop_enabled;
		public final boolean tcg_enabled;
		public final int main_gate_decimation_factor;
		public final boolean enable_dscan_gate;
		public final int dscan_gate_decimation_factor;
		public final int pulse_width;
		public final int shot_count;
		public final double prf_hz;

		/**
		 * Reads timeslot 0 first, so the salvo must have at least one timeslot, and TCG is judged
		 * from that timeslot alone. Conventional processing counts as on whenever emission is not
		 * phased array, averaging counts as on only when the step exceeds 1, and the pulse width
		 * is truncated to int.
		 */
		public HALPPEContext(final ISalvo salvo) {

			final ITimeslot timeslot = salvo.getTimeslot(0);

			this.material_time = (salvo.getSamplingDepth());
			this.water_time = (salvo.getSamplingDelay() + salvo.getSamplingDelayOffset());
			this.sampling_frequency = (salvo.getTransducerReception().getSamplingFrequency());
			this.avg_quantity = (salvo.getTransducerReception().getAverageMode().getStep());
			this.avg_enabled = (this.avg_quantity > 1);
			this.conv_enabled = (!salvo.getTransducerEmission().isPhasedArray());
			this.iir_enabled = (salvo.isIirFilterEnabled());
			this.fir_enabled = (salvo.getFIR().getFIRMode() != EFIRMode.FIR_OFF);
			this.envelop_enabled = (salvo.getSignalType() == ESignalType.ENVELOPE);
			this.tcg_enabled = (timeslot.getTCGCurve() != null);

			int maingate_dec = -1;
			boolean dscan_gate = false;
			int dscan_gate_dec = -1;

			boolean main_gate_found = false;
			// At most one gate may carry signal decimations, and it may carry at most two. A
			// second gate with any entry throws before its size is checked, and gates with an
			// empty set leave the decimations untouched.
			for (final IGate gate : salvo.getGates()) {

				if (gate.getSignalEnabled().size() > 0) {
					if (main_gate_found) {
						throw new HALException("Too many signal gate (only one can be used)");
					} else {
						main_gate_found = true;
					}
				}

				if (gate.getSignalEnabled().size() > 2) {
					throw new HALException("Too many signal gate decimation (" + gate.getSignalEnabled().size() + ")");
				}

				// We can receive up to 2 decimation levels in the same gate.
				// (main gate + dscan gate)
				// get these informations
				final Iterator<Integer> it = gate.getSignalEnabled().iterator();
				// The first value in the set's iteration order becomes the main decimation and the
				// second the dscan one; the block below reorders them.
				if (it.hasNext()) {
					maingate_dec = it.next().intValue();
				}
				if (it.hasNext()) {
					dscan_gate_dec = it.next().intValue();
				}
			}

			// With no signal gate, the main decimation defaults to 1 and dscan stays off. With two
			// values the smaller becomes main: {4, 2} gives main 2 and dscan 4 with dscan enabled.
			// A single value leaves dscan at -1 and disabled.
			if (maingate_dec == -1) {
				maingate_dec = 1;
				dscan_gate = false;
				dscan_gate_dec = -1;
			} else if (dscan_gate_dec != -1) {
				dscan_gate = true;
				if (maingate_dec > dscan_gate_dec) {
					final int tmp = maingate_dec;
					maingate_dec = dscan_gate_dec;
					dscan_gate_dec = tmp;
				}
			}

			main_gate_decimation_factor = maingate_dec;
			enable_dscan_gate = dscan_gate;
			dscan_gate_decimation_factor = dscan_gate_dec;
			pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
			shot_count = salvo.getTimeslotCount();
			// Scaled by 1e6, the same factor createAcquisitonInformation applies to the user PRF.
			prf_hz = salvo.getPRF() * 1e6;
		}
	}

	// Methods ---------------------------------------------------------------------------------------------------------

	protected static void log(final String msg) {
		// Writes unconditionally; the LogSettings.LOG_HALPPE_INFO check sits at each call site.
		logger.log(Level.INFO, msg);
	}

	/**
	 * The cast is unchecked, so a settings object that is not IFullSettingsDataGeneric raises
	 * ClassCastException. Both frame sizes are computed from the same data before any salvo is
	 * processed.
	 */
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(
			final IFullSettingsData fullSettingsGeneratorData) {

		final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullSettingsGeneratorData;
		return createAcquisitonInformation(data, getFrameSizeFw().getFrameSize(data), getFrameSizeSw()
				.getFrameSize(data), getPlatformProperties().getStorageSpeedMax());
	}

	/**
	 * Salvo duration when shots run at the fastest rate. It is called only for salvoes that are
	 * not ISalvoInvalid, and divided by the shot count to give the per-shot duration behind the
	 * intensity at max frequency.
	 */
	protected abstract double computeSalvoDurationAtMaxFreq(final IFullSettingsDataGeneric data,
			final int salvoIdx);

	/**
	 * Salvo duration at the PRF the user set; divided by the timeslot count, it gives the per-shot
	 * duration for the current intensity.
	 */
	protected abstract double computeSalvoDurationAtUserFreq(final IFullSettingsDataGeneric data,
			final int salvoIdx);

	/**
	 * Processing time of one shot. 1e6 divided by it gives the maximum shot rate: 250 gives 4000
	 * before clamping to the platform's PRF range.
	 */
	protected abstract double computeProcessShotDuration(final IFullSettingsDataGeneric data,
			final int salvoIdx);
	
	/**
	 * Runs two passes over the salvoes: the first fills the timing arrays and the second derives
	 * intensities from them, so the order matters. Invalid salvoes get 0 shots, NaN in every
	 * numeric slot, a null gate array and phasedArray false.
	 */
	private IAcquisitionInformationEx createAcquisitonInformation(final IFullSettingsDataGeneric data,
			final int frameFwSize, final int frameSwSize, final double storageSpeedMax) {

		final int salvoCount = data.getSalvoes().size();

		final int[] shotCountPerSalvo = new int[salvoCount];
		final double[] currentPrfShotPerSalvo = new double[salvoCount];
		final double[] prfShotMaxPerSalvo = new double[salvoCount];
		final double[] durationAtMaxFreqPerSalvo = new double[salvoCount];
		final double[] currentDurationPerSalvo = new double[salvoCount];
		final double[] samplingFrequencyPerSalvo = new double[salvoCount];
		final IGate[][] gatesPerSalvo = new IGate[salvoCount][];

		for (final int salvoIdx : MathUtil.count(salvoCount)) {
			if (data.getSalvoes().get(salvoIdx) instanceof ISalvoInvalid) {
				shotCountPerSalvo[salvoIdx] = 0;
				durationAtMaxFreqPerSalvo[salvoIdx] = Double.NaN;
				prfShotMaxPerSalvo[salvoIdx] = Double.NaN;
				currentPrfShotPerSalvo[salvoIdx] = Double.NaN;
				currentDurationPerSalvo[salvoIdx] = Double.NaN;
				samplingFrequencyPerSalvo[salvoIdx] = Double.NaN;
			} else {
				// The shot count is the timeslot count. A salvo with none gives a zero divisor in
				// the intensity pass, which in double arithmetic yields infinity or NaN rather
				// than an exception.
				shotCountPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTimeslotCount();
				durationAtMaxFreqPerSalvo[salvoIdx] = computeSalvoDurationAtMaxFreq(data, salvoIdx);
				prfShotMaxPerSalvo[salvoIdx] = 1e6 / computeProcessShotDuration(data, salvoIdx);
				// Clamped into the platform's PRF range, so a very short shot duration cannot
				// report a rate above getPrfMax or below getPrfMin.
				prfShotMaxPerSalvo[salvoIdx] = MathUtil.clamp(prfShotMaxPerSalvo[salvoIdx], getPlatformProperties()
						.getPrfMin(), getPlatformProperties().getPrfMax());

				currentPrfShotPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getPRF() * 1e6;
				currentDurationPerSalvo[salvoIdx] = computeSalvoDurationAtUserFreq(data, salvoIdx);

				// Only ISalvo exposes gates; other valid salvo kinds leave their gate entry null.
				if (data.getSalvoes().get(salvoIdx) instanceof ISalvo) {
					final ISalvo salvo = (ISalvo) data.getSalvoes().get(salvoIdx);
					gatesPerSalvo[salvoIdx] = salvo.getGates().stream().toArray(IGate[]::new);
				}

				samplingFrequencyPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx)
						.getTransducerReception().getSamplingFrequency();
			}
		}

		final double[] currentAverageIntensity = new double[salvoCount];
		final double[] currentAverageIntensityMin = new double[salvoCount];
		final double[] currentAverageIntensityMax = new double[salvoCount];

		final double[] averageIntensityAtMaxFreq = new double[salvoCount];
		final double[] averageIntensityAtMaxFreqMin = new double[salvoCount];
		final double[] averageIntensityAtMaxFreqMax = new double[salvoCount];

		final double[] pulseWidthNsPerSalvo = new double[salvoCount];
		final boolean[] phasedArrayPerSalvo = new boolean[salvoCount];

		// Scratch variables reused across salvoes; each is assigned before it is read in the
		// branch that uses it.
		double intensityPulser, intensityPulserAtMaxFreq;
		double totalIntensityPulser8ChMin, totalIntensityPulser8ChMax, totalIntensityPulser8ChAtMaxFreqMin, totalIntensityPulser8ChAtMaxFreqMax;
		double[] totalIntensityPulser8Ch, totalIntensityPulserAtMaxFreq8Ch;
		int chIdx;

		for (int salvoIdx = 0; salvoIdx < salvoCount; salvoIdx++) {

			final ISalvoBase salvoBase = data.getSalvoes().get(salvoIdx);

			if (salvoBase instanceof ISalvoInvalid) {
				pulseWidthNsPerSalvo[salvoIdx] = Double.NaN;

				currentAverageIntensityMin[salvoIdx] = Double.NaN;
				currentAverageIntensityMax[salvoIdx] = Double.NaN;
				averageIntensityAtMaxFreqMin[salvoIdx] = Double.NaN;
				averageIntensityAtMaxFreqMax[salvoIdx] = Double.NaN;

				currentAverageIntensity[salvoIdx] = Double.NaN;
				averageIntensityAtMaxFreq[salvoIdx] = Double.NaN;
			} else {
				final ITransducerEmission transducerEmission = salvoBase.getTransducerEmission();
				pulseWidthNsPerSalvo[salvoIdx] = transducerEmission.getPulseWidth();

				phasedArrayPerSalvo[salvoIdx] = transducerEmission.isPhasedArray();

				if (transducerEmission.isPhasedArray()) {

					// The per-shot duration is the salvo duration divided by the shot count,
					// evaluated first at the user rate and then at the maximum rate.
					intensityPulser = computePulserIntensityPA(transducerEmission.getPulseTension(), transducerEmission
							.getPulseWidth(), currentDurationPerSalvo[salvoIdx] / shotCountPerSalvo[salvoIdx]);

					intensityPulserAtMaxFreq = computePulserIntensityPA(transducerEmission.getPulseTension(),
							transducerEmission.getPulseWidth(), durationAtMaxFreqPerSalvo[salvoIdx]
									/ shotCountPerSalvo[salvoIdx]);

					// Starting at opposite infinities lets the first value seen set both bounds; a
					// salvo with no timeslots keeps these infinities as its result.
					totalIntensityPulser8ChMin = Double.POSITIVE_INFINITY;
					totalIntensityPulser8ChMax = Double.NEGATIVE_INFINITY;

					totalIntensityPulser8ChAtMaxFreqMin = Double.POSITIVE_INFINITY;
					totalIntensityPulser8ChAtMaxFreqMax = Double.NEGATIVE_INFINITY;

					// Sixteen accumulators, one for each group index pulseGroup can return.
					totalIntensityPulser8Ch = new double[16];
					totalIntensityPulserAtMaxFreq8Ch = new double[16];

					for (final ITimeslotBase timeslot : salvoBase.getTimeslots()) {

						for (final int activeChannel : timeslot.getEmissionActiveChannels()) {

							// The logical channel passes through the emission channel mapping and
							// then pulseGroup, so the mapped index must lie within pulseGroup.
							// Channels sharing a group add up: three channels in one group put
							// three times intensityPulser in that slot.
							chIdx = transducerEmission.getChannelMapping(activeChannel);

							totalIntensityPulser8Ch[pulseGroup[chIdx]] += intensityPulser;
							totalIntensityPulserAtMaxFreq8Ch[pulseGroup[chIdx]] += intensityPulserAtMaxFreq;
						}

						// Min and max run over all sixteen slots, idle ones included, so the
						// minimum is 0 whenever a timeslot leaves any group unused.
						for (final double intensity : totalIntensityPulser8Ch) {
							if (intensity < totalIntensityPulser8ChMin) {
								totalIntensityPulser8ChMin = intensity;
							}
							if (intensity > totalIntensityPulser8ChMax) {
								totalIntensityPulser8ChMax = intensity;
							}
						}

						for (final double intensity : totalIntensityPulserAtMaxFreq8Ch) {
							if (intensity < totalIntensityPulser8ChAtMaxFreqMin) {
								totalIntensityPulser8ChAtMaxFreqMin = intensity;
							}
							if (intensity > totalIntensityPulser8ChAtMaxFreqMax) {
								totalIntensityPulser8ChAtMaxFreqMax = intensity;
							}
						}

						// Clearing after each timeslot makes the bounds per-timeslot peaks rather
						// than totals across the salvo.
						Arrays.fill(totalIntensityPulser8Ch, 0.0);
						Arrays.fill(totalIntensityPulserAtMaxFreq8Ch, 0.0);
					}

					currentAverageIntensityMin[salvoIdx] = totalIntensityPulser8ChMin;
					currentAverageIntensityMax[salvoIdx] = totalIntensityPulser8ChMax;

					averageIntensityAtMaxFreqMin[salvoIdx] = totalIntensityPulser8ChAtMaxFreqMin;
					averageIntensityAtMaxFreqMax[salvoIdx] = totalIntensityPulser8ChAtMaxFreqMax;

					// The plain averages hold the single-channel intensity, not a group total.
					currentAverageIntensity[salvoIdx] = intensityPulser;
					averageIntensityAtMaxFreq[salvoIdx] = intensityPulserAtMaxFreq;

				} else {

					// Conventional salvoes set no min or max, so those entries keep the array
					// default 0.0.
					intensityPulser = computePulserIntensityConv(transducerEmission.getPulseTension(),
							transducerEmission.getPulseWidth(),
							currentDurationPerSalvo[salvoIdx] / shotCountPerSalvo[salvoIdx]);

					intensityPulserAtMaxFreq = computePulserIntensityConv(transducerEmission.getPulseTension(),
							transducerEmission.getPulseWidth(), durationAtMaxFreqPerSalvo[salvoIdx]
									/ shotCountPerSalvo[salvoIdx]);

					currentAverageIntensity[salvoIdx] = intensityPulser;
					averageIntensityAtMaxFreq[salvoIdx] = intensityPulserAtMaxFreq;

				}

			}

			// Runs after either branch, so invalid salvoes log NaN.
			if (LogSettings.LOG_HALPPE_INFO) {
				log("SalvoIdx #" + salvoIdx + ": currentAverageIntensity=" + currentAverageIntensity[salvoIdx]);
				log("SalvoIdx #" + salvoIdx + ": averageIntensityAtMaxFreq=" + averageIntensityAtMaxFreq[salvoIdx]);
			}
		}

		final IAcquisitionInformationEx res = new AcquisitionInformation(frameFwSize, frameSwSize, salvoCount,
				storageSpeedMax, data.getTrigger(), shotCountPerSalvo, currentPrfShotPerSalvo, prfShotMaxPerSalvo,
				durationAtMaxFreqPerSalvo, currentDurationPerSalvo, samplingFrequencyPerSalvo, gatesPerSalvo,
				currentAverageIntensity, averageIntensityAtMaxFreq, currentAverageIntensityMin,
				currentAverageIntensityMax, averageIntensityAtMaxFreqMin, averageIntensityAtMaxFreqMax,
				pulseWidthNsPerSalvo, phasedArrayPerSalvo);

		if (LogSettings.LOG_HALPPE_INFO) {
			log(res.toString());
		}

		return res;
	}

	/**
	 * The ratio of pulse width to shot duration, times the tension, scaled by fixed factors. Width
	 * 100, duration 1000 and tension 100 give 0.1 × 100 × 1.015 / 55.5 ≈ 0.183. The log labels the
	 * result mA with a 32 bound, but nothing here enforces it.
	 */
	private static double computePulserIntensityConv(final double pulseTension, final double pulseWidthNs,
			final double shotDuration) {

		final double res = ((pulseWidthNs / shotDuration) * pulseTension * 1.015 / 55.5);

		if (LogSettings.LOG_HALPPE_INFO) {
			log("----- computePulserIntensity ----");
			log("ht=" + pulseTension);
			log("pulseWidthNs=" + pulseWidthNs);
			log("shotDuration=" + shotDuration);
			log("res=" + res + "mA (< 32 mA)");
			log("----- ---------------------- ----");
		}

		return res;
	}

	/**
	 * Indexed by the mapped channel from getChannelMapping; every entry lies in 0..15, matching
	 * the sixteen group accumulators. As an instance field, it is initialised before the
	 * constructor body runs.
	 */
	private final int[] pulseGroup = new int[] { 1, 0, 1, 0, 3, 2, 3, 2, 9, 8, 9, 8, 11, 10, 11, 10, 1, 0, 1, 0, 3, 2,
			3, 2, 9, 8, 9, 8, 11, 10, 11, 10, 5, 4, 5, 4, 7, 6, 7, 6, 13, 12, 13, 12, 15, 14, 15, 14, 5, 4, 5, 4, 7, 6,
			7, 6, 13, 12, 13, 12, 15, 14, 15, 14, 1, 0, 1, 0, 3, 2, 3, 2, 9, 8, 9, 8, 11, 10, 11, 10, 1, 0, 1, 0, 3, 2,
			3, 2, 9, 8, 9, 8, 11, 10, 11, 10, 5, 4, 5, 4, 7, 6, 7, 6, 13, 12, 13, 12, 15, 14, 15, 14, 5, 4, 5, 4, 7, 6,
			7, 6, 13, 12, 13, 12, 15, 14, 15, 14 };

	/**
	 * Like the conventional formula, but 10 is added to the pulse width and the divisor is 58.5.
	 * Width 100, duration 1000 and tension 100 give 0.11 × 100 × 1.015 / 58.5 ≈ 0.191.
	 */
	private static double computePulserIntensityPA(final double pulseTension, final double pulseWidthNs,
			final double shotDuration) {

		final double res = (((pulseWidthNs + 10.0) / shotDuration) * pulseTension * 1.015 / 58.5);

		if (LogSettings.LOG_HALPPE_INFO) {
			log("----- computePulserIntensity ----");
			log("ht=" + pulseTension);
			log("pulseWidthNs=" + pulseWidthNs);
			log("shotDuration=" + shotDuration);
			log("res=" + res + "mA (< 80 mA)");
			log("----- ---------------------- ----");
		}

		return res;
	}
}
