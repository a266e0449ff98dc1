/*
 * Builds the acquisition summary for a generic first-generation firmware: per-salvo shot counts,
 * PRFs, durations, sampling frequencies, gates, pulse widths and phased-array flags.
 * getAcquisitionInformation casts the settings, fetches firmware and software frame sizes and the
 * platform storage speed, then hands off to createAcquisitonInformation. That method gathers one
 * value per salvo into parallel arrays. The salvo durations and the shot processing time come from
 * the abstract methods that subclasses implement. The constructor loads a native estimator library
 * through JNA; subclasses reach it through getHalppe and can derive its inputs from a salvo with
 * HALPPEContext.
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
import fr.m2m.hal.settings.data.interfaces.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GenericGen1FwGenericAcquisitionInformationGenerator extends
		AGenericFwGenericAcquisitionInformationGenerator {

	private final IGen1HALPPEstimator halppe;

	protected final IGen1HALPPEstimator getHalppe() {
		return this.halppe;
	}

	/**
	 * Immutable snapshot of one salvo's acquisition and processing options, all computed in the
	 * constructor.
	 */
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

		public HALPPEContext(ISalvo salvo) {
			// The TCG flag is taken from the first timeslot only.
			ITimeslot timeslot = salvo.getTimeslot(0);
			this.material_time = salvo.getSamplingDepth();
			this.water_time = salvo.getSamplingDelay() + salvo.getSamplingDelayOffset();
			this.sampling_frequency = salvo.getTransducerReception().getSamplingFrequency();
			this.avg_quantity = salvo.getTransducerReception().getAverageMode().getStep();
			// Averaging counts as enabled only when the average step is above 1.
			this.avg_enabled = avg_quantity > 1;
			this.conv_enabled = !salvo.getTransducerEmission().isPhasedArray();
			this.iir_enabled = salvo.isIirFilterEnabled();
			this.fir_enabled = salvo.getFIR().getFIRMode() != EFIRMode.FIR_OFF;
			this.envelop_enabled = salvo.getSignalType() == ESignalType.ENVELOPE;
			this.tcg_enabled = timeslot.getTCGCurve() != null;
			this.pulse_width = (int) salvo.getTransducerEmission().getPulseWidth();
			this.shot_count = salvo.getTimeslotCount();
			// Scales the salvo PRF by 1E6, the same scaling createAcquisitonInformation applies to
			// currentPrfShotPerSalvo.
			this.prf_hz = salvo.getPRF() * 1E6;

			int main_gate_decimation_factor = -1;
			boolean enable_dscan_gate = false;
			int dscan_gate_decimation_factor = -1;
			boolean signalGateFound = false;
			// At most one gate may carry signal decimation factors, and it may carry at most two.
			// Gates with an empty set leave the values untouched, so only that one gate sets them.
			// The first factor read goes to the main gate and the second to the D-scan gate.
			for (IGate gate : salvo.getGates()) {
				if (gate.getSignalEnabled().size() > 0) {
					if (signalGateFound) {
						throw new HALException("Too many signal gate (only one can be used)");
					}
					signalGateFound = true;
				}
				if (gate.getSignalEnabled().size() > 2) {
					throw new HALException(
							"Too many signal gate decimation (" + gate.getSignalEnabled().size() + ")");
				}
				Iterator<Integer> it = gate.getSignalEnabled().iterator();
				if (it.hasNext()) {
					main_gate_decimation_factor = it.next();
				}
				if (it.hasNext()) {
					dscan_gate_decimation_factor = it.next();
				}
			}
			// With no signal gate, the main decimation defaults to 1 and the D-scan gate stays
			// disabled. A single factor also leaves the D-scan gate disabled.
			if (main_gate_decimation_factor == -1) {
				main_gate_decimation_factor = 1;
				enable_dscan_gate = false;
				dscan_gate_decimation_factor = -1;
			} else if (dscan_gate_decimation_factor != -1) {
				enable_dscan_gate = true;
				// Main gate decimation must always be the smallest
				if (main_gate_decimation_factor > dscan_gate_decimation_factor) {
					// Swaps the factors so that, for example, {8, 2} becomes main 2 and D-scan 8.
					int tmp = main_gate_decimation_factor;
					main_gate_decimation_factor = dscan_gate_decimation_factor;
					dscan_gate_decimation_factor = tmp;
				}
			}
			this.main_gate_decimation_factor = main_gate_decimation_factor;
			this.enable_dscan_gate = enable_dscan_gate;
			this.dscan_gate_decimation_factor = dscan_gate_decimation_factor;
		}
	}

	/**
	 * Shared by all instances; log writes to it only when acquisition-info logging is switched on
	 * in LogSettings.
	 */
	private static final Logger logger = Logger.getLogger("HALPPE");

	/**
	 * Each construction loads the native library through JNA's Native.load, which throws
	 * UnsatisfiedLinkError if the library cannot be found or loaded.
	 */
	public GenericGen1FwGenericAcquisitionInformationGenerator(IPlatformProperties platformProperties, File fwRoot,
			IHALFirmwareProperties fwProperties, IPlatformTools tools, IFrameSize frameSizeFw,
			IFrameSize frameSizeSw) {
		super(platformProperties, fwProperties, tools, frameSizeFw, frameSizeSw);
		this.halppe = Native.load("HALPPEstimator.dll", IGen1HALPPEstimator.class, IGen1HALPPEstimator.OPTIONS);
	}

	protected static void log(String msg) {
		if (LogSettings.LOG_ACQUISITION_INFO) {
			logger.log(Level.INFO, msg);
		}
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullSettingsGeneratorData;

		return createAcquisitonInformation(data, getFrameSizeFw().getFrameSize(data),
				getFrameSizeSw().getFrameSize(data), getPlatformProperties().getStorageSpeedMax());
	}

	protected abstract double computeSalvoDurationAtMaxFreq(final IFullSettingsDataGeneric data, final int salvoIdx);

	protected abstract double computeSalvoDurationAtUserFreq(final IFullSettingsDataGeneric data, final int salvoIdx);

	/**
	 * The result is used as a divisor of 1E6 to get the maximum shot PRF; a duration of 250 gives
	 * 4000 before clamping.
	 */
	protected abstract double computeProcessShotDuration(final IFullSettingsDataGeneric data, final int salvoIdx);

	/**
	 * Fills parallel arrays indexed by salvo position in the settings list.
	 */
	private IAcquisitionInformationEx createAcquisitonInformation(IFullSettingsDataGeneric data, int frameFwSize,
			int frameSwSize, double storageSpeedMax) {
		final int salvoCount = data.getSalvoes().size();
		final int[] shotCountPerSalvo = new int[salvoCount];
		final double[] currentPrfShotPerSalvo = new double[salvoCount];
		final double[] prfShotMaxPerSalvo = new double[salvoCount];
		final double[] durationAtMaxFreqPerSalvo = new double[salvoCount];
		final double[] currentDurationPerSalvo = new double[salvoCount];
		final double[] samplingFrequencyPerSalvo = new double[salvoCount];
		final IGate[][] gatesPerSalvo = new IGate[salvoCount][];
		final double[] pulseWidthNsPerSalvo = new double[salvoCount];
		final boolean[] phasedArrayPerSalvo = new boolean[salvoCount];

		for (final int salvoIdx : MathUtil.count(salvoCount)) {
			// An invalid salvo gets zero shots and NaN for every numeric value. Its gate entry
			// stays null and its phased-array flag keeps the default false.
			if (data.getSalvoes().get(salvoIdx) instanceof ISalvoInvalid) {
				shotCountPerSalvo[salvoIdx] = 0;
				durationAtMaxFreqPerSalvo[salvoIdx] = Double.NaN;
				prfShotMaxPerSalvo[salvoIdx] = Double.NaN;
				currentPrfShotPerSalvo[salvoIdx] = Double.NaN;
				currentDurationPerSalvo[salvoIdx] = Double.NaN;
				samplingFrequencyPerSalvo[salvoIdx] = Double.NaN;
				pulseWidthNsPerSalvo[salvoIdx] = Double.NaN;
				continue;
			}

			shotCountPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTimeslotCount();
			durationAtMaxFreqPerSalvo[salvoIdx] = computeSalvoDurationAtMaxFreq(data, salvoIdx);
			prfShotMaxPerSalvo[salvoIdx] = 1E6 / computeProcessShotDuration(data, salvoIdx);
			// The PRF from the shot duration is then bounded by the platform's minimum and maximum
			// PRF through MathUtil.clamp.
			prfShotMaxPerSalvo[salvoIdx] = MathUtil.clamp(prfShotMaxPerSalvo[salvoIdx],
					getPlatformProperties().getPrfMin(), getPlatformProperties().getPrfMax());
			currentPrfShotPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getPRF() * 1E6;
			currentDurationPerSalvo[salvoIdx] = computeSalvoDurationAtUserFreq(data, salvoIdx);

			// Only ISalvo instances expose gates; any other valid salvo type leaves its gate entry
			// null.
			if (data.getSalvoes().get(salvoIdx) instanceof ISalvo) {
				ISalvo salvo = (ISalvo) data.getSalvoes().get(salvoIdx);
				gatesPerSalvo[salvoIdx] = salvo.getGates().stream().toArray(IGate[]::new);
			}

			samplingFrequencyPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTransducerReception()
					.getSamplingFrequency();
			pulseWidthNsPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTransducerEmission()
					.getPulseWidth();
			phasedArrayPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTransducerEmission().isPhasedArray();
		}

		// These intensity arrays are passed on freshly allocated, so every element is 0.0.
		final double[] currentAverageIntensity = new double[salvoCount];
		final double[] currentAverageIntensityMin = new double[salvoCount];
		final double[] currentAverageIntensityMax = new double[salvoCount];
		final double[] averageIntensityAtMaxFreq = new double[salvoCount];
		final double[] averageIntensityAtMaxFreqMin = new double[salvoCount];
		final double[] averageIntensityAtMaxFreqMax = new double[salvoCount];

		IAcquisitionInformationEx res = new AcquisitionInformation(frameFwSize, frameSwSize, salvoCount,
				storageSpeedMax, data.getTrigger(), shotCountPerSalvo, currentPrfShotPerSalvo, prfShotMaxPerSalvo,
				durationAtMaxFreqPerSalvo, currentDurationPerSalvo, samplingFrequencyPerSalvo, gatesPerSalvo,
				currentAverageIntensity, averageIntensityAtMaxFreq, currentAverageIntensityMin,
				currentAverageIntensityMax, averageIntensityAtMaxFreqMin, averageIntensityAtMaxFreqMax,
				pulseWidthNsPerSalvo, phasedArrayPerSalvo);
		log(res.toString());
		return res;
	}
}
