/*
 * A full configure works in a fixed order. Settings without salvoes are swapped first, then
 * wrapped in an agregator that is kept as state. The per-timeslot mux state is sized next, and the
 * base class configure runs. The static blocks are written after that, and the salvoes last
 * through the abstract configureSalvoes. configureGenericSalvo writes one salvo from a
 * TimeslotCursor and returns the next cursor, so chained calls place the salvoes' timeslots and
 * FIR sets one after another. Partial settings need a prior configure: PRF, trigger and gain are
 * rewritten in place, and anything else rebuilds the whole buffer from the agregator. The analog
 * gain is range-checked both during the full-settings check and again when it is written.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.util.List;

/**
 * Settings generator of the standard and TFM firmwares: writes the trigger, coders, calibration
 * tables, pulse voltages, transducer calibration and saturation, then each salvo (emission,
 * reception, digitization, FIR, gates, TCG, gains) through the writer's setters. The timeslots of
 * the salvoes follow one another in the buffer (global timeslot index). Settings without any salvo
 * are replaced by the header-only settings of the firmware, so that it still produces frames.
 */
public abstract class GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter extends IGekkoGenericFwGenericSettingsBufferWriter,
		FwProperties extends IGekkoGenericFwGenericProperties, PlatformProperties extends IPlatformProperties>
		extends AGenericFwGenericSettingsGenerator<SettingsBufferWriter, FwProperties, PlatformProperties> {

	/**
	 * Position reached in the buffer while the salvoes are configured: next global timeslot and
	 * next FIR coefficient set.
	 */
	public static class TimeslotCursor {
		/**
		 * Global index where the next salvo's first timeslot goes; firSetIdx is the next free FIR
		 * coefficient set and only advances past salvoes that got a FIR.
		 */
		private final int timeslotSettingsIdx;
		private final int firSetIdx;

		/**
		 * Starting point for the first salvo: timeslot 0, FIR set 0.
		 */
		public TimeslotCursor() {
			this(0, 0);
		}

		/**
		 * A cursor is never changed. Only this generator's code builds an advanced one, and
		 * configureGenericSalvo returns a new cursor for each salvo.
		 */
		private TimeslotCursor(final int timeslotSettingsIdx, final int firSetIdx) {
			this.timeslotSettingsIdx = timeslotSettingsIdx;
			this.firSetIdx = firSetIdx;
		}

		public int getTimeslotSettingsIdx() {
			return this.timeslotSettingsIdx;
		}
	}

	/**
	 * Supplies the linearization tables, the pulse voltage handling and the linearized
	 * conventional analog gain.
	 */
	private final ISettingsAjuster settingsAjuster;
	/**
	 * Its isCalibrated result decides whether checkAnalogGain uses the calibration gain ranges.
	 */
	private final ICalibrationManager calibrationManager;
	/**
	 * Turns a salvo's FIR settings into integer coefficients, a multiplier and a low cut-off.
	 */
	private final IFIRComputer firComputer;

	/** Settings of the last configure, with the partial settings given since. */
	private FullSettingsDataGenericAgregator agregator = null;

	protected GekkoGenericFwGenericSettingsGenerator(final IAcquisitionInformationGenerator acquisitionInformationGenerator,
			final SettingsBufferWriter setter, final FwProperties fwProperties, final PlatformProperties platformProperties,
			final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IDataProvider dataProvider,
			final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
		super(acquisitionInformationGenerator, setter, fwProperties, platformProperties, tools, dataProvider);
		this.settingsAjuster = settingsAjuster;
		this.calibrationManager = calibrationManager;
		this.firComputer = firComputer;
	}

	@Override
	public IFullSettingsDataGeneric getCurrentSettings() {
		// configure always hands the base the agregator, which is an IFullSettingsDataGeneric, so
		// the cast holds for settings given through this class.
		return (IFullSettingsDataGeneric) super.getCurrentSettings();
	}

	@Override
	protected int getTotalTimeslotCount(final IFullSettingsData data) {
		return SettingsGeneratorDataTools.totalTimeslotCount((IFullSettingsDataGeneric) data);
	}

	@Override
	public void configure(final IFullSettingsData fullData) {
		// Settings that are not IFullSettingsDataGeneric fail here with a ClassCastException.
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullData;
		if (data.getSalvoes() == null || data.getSalvoes().isEmpty()) {
			// A null or empty salvo list is replaced, so the salvo count and loops below see the
			// header-only salvo instead.
			data = this.createSettingsHeaderOnly(data);
		}
		// When configure is re-entered from configurePartial, the previous agregator is wrapped in
		// a new one, keeping the partial settings already applied.
		this.agregator = new FullSettingsDataGenericAgregator(data);
		data = this.agregator;

		// The writers keep per timeslot mux state: it is sized before any channel is written.
		this.resetMuxConstraint(this.getTotalTimeslotCount(data));
		super.configure(data);

		final SettingsBufferWriter setter = this.getSetter();
		GenericFwGenericSettingsGeneratorHelper.initializeTrigger(setter, data.getTrigger());
		// The coder and the simulated coder are optional; when one is null its block is left as it
		// was.
		if (data.getCoder() != null) {
			GenericFwGenericSettingsGeneratorHelper.initializeCoder(setter, data.getCoder());
		}
		if (data.getCoderSimu() != null) {
			GenericFwGenericSettingsGeneratorHelper.initializeCoderSimu(setter, data.getCoderSimu());
		}
		this.settingsAjuster.configureLinearizationPASettings(setter);
		this.settingsAjuster.configureLinearizationConvSettings(setter);
		this.initializePulseVoltage(data, this.settingsAjuster);
		GekkoGenericFwStandardSettingsGenerator.initializeTransducerCalibration(setter, setter, data.getTransducerCalibrations());
		GekkoGenericFwStandardSettingsGenerator.initializeSaturation(setter, this.getAcquisitionInformationGenerator(), data);
		// The total timeslot count and the salvo count are written before configureSalvoes, which
		// fills the per-timeslot and per-salvo entries they bound.
		setter.set_staticParam_sq_time_slot_number(this.getTotalTimeslotCount(data));
		setter.set_staticParam_rafales_actives_qty(data.getSalvoes().size());
		this.configureSalvoes(data);
	}

	@Override
	public void configurePartial(final List<? extends IPartialSettingsGeneratorData> dataList) {
		// Applied in list order. A list holding several kinds that need a full configure rebuilds
		// the buffer once for each of them.
		for (final IPartialSettingsGeneratorData data : dataList) {
			this.configurePartial(data);
		}
	}

	/**
	 * PRF, trigger and gains are rewritten where they are; other partial settings configure the
	 * whole buffer again.
	 */
	@Override
	public void configurePartial(final IPartialSettingsGeneratorData data) {
		// Partial settings patch the agregator of the last configure, so without one there is
		// nothing to patch.
		if (this.agregator == null) {
			throw new HALSettingsGeneratorDataInvalidException("Configure with full settings before using partial settings.");
		}
		// Tested before the other kinds: the stream switch always leads to a full configure.
		if (data instanceof IPartialSettingsDataStreamEnabled) {
			this.configurePartial((IPartialSettingsDataStreamEnabled) data);
			return;
		}
		// Stored first so that the helpers below, or a full configure, read the updated values
		// from the agregator.
		this.agregator.setPartialSettings(data);
		final SettingsBufferWriter setter = this.getSetter();
		if (data instanceof IPartialSettingsPRF) {
			GenericFwGenericSettingsGeneratorHelper.configurePartialPRF(setter, this.agregator, (IPartialSettingsPRF) data);
		} else if (data instanceof IPartialSettingsAcquisitionTrigger) {
			GenericFwGenericSettingsGeneratorHelper.initializeTrigger(setter, this.agregator.getTrigger());
			GenericFwGenericSettingsGeneratorHelper.initializeCoder(setter, this.agregator.getCoder());
		} else if (data instanceof IPartialSettingsGain) {
			// Rebuilds each salvo's global timeslot range the same way configureGenericSalvo does.
			// With salvoes of 3 and 2 timeslots the ranges are 0..2 and 3..4. Other salvo kinds
			// count 0 and write no gain.
			int timeslotSettingsIdxMin = 0;
			for (final ISalvoBase salvo : this.agregator.getSalvoes()) {
				final int timeslotCount = (salvo instanceof ISalvo || salvo instanceof ISalvoTFM) ? salvo.getTimeslotCount() : 0;
				// Written outside calibration mode, so the analog gain is checked against the
				// normal range unless the system is uncalibrated.
				this.configureSalvoGain(salvo, timeslotSettingsIdxMin, timeslotSettingsIdxMin + timeslotCount - 1, false);
				timeslotSettingsIdxMin += timeslotCount;
			}
		} else {
			this.configure(this.agregator);
		}
	}

	/**
	 * Turns the FMC data stream on or off: the settings are configured again with it.
	 */
	protected void configurePartial(final IPartialSettingsDataStreamEnabled data) {
		// The stream flag changes the buffer layout beyond one field, so the whole settings are
		// configured again.
		this.agregator.setPartialSettings(data);
		this.configure(this.agregator);
	}

	protected abstract void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster);

	/**
	 * Prepares the writer's mux constraints for that many timeslots.
	 */
	protected abstract void resetMuxConstraint(int countOfTotalTimeslots);

	/**
	 * @return settings holding one minimal salvo, whose frames carry no shot data
	 */
	protected abstract IFullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data);

	/**
	 * @return the maximum sample count of each signal gate of the firmware, in gate order
	 */
	protected abstract int[] getMaxGateResolutions();

	protected abstract void configureSalvoes(IFullSettingsDataGeneric data);

	/**
	 * Overridable so a firmware can write the PA pulse width its own way; configureGenericSalvo
	 * goes through this method.
	 */
	protected void set_dynamicParam_pg_pulse_width_pa(final int numtimeslot, final double pulsewidth_ns) {
		this.getSetter().set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
	}

	/**
	 * @return true when the IIR filter is set per timeslot, false when timeslot 0 holds it for all
	 */
	protected boolean isIIRSettingsDynamic() {
		// The default writes the IIR enable on timeslot 0 only, whatever timeslot is being
		// configured.
		return false;
	}

	/**
	 * @return true when the IIR filter runs only with a FIR whose low cut-off reaches
	 *         getFIRFreqMinEnableIIR()
	 */
	protected boolean isFIRFreqMinEnableIIR() {
		// The default lets the IIR filter run with or without a FIR.
		return false;
	}

	/**
	 * @return the FIR low cut-off (MHz) from which the IIR filter may run
	 */
	protected double getFIRFreqMinEnableIIR() {
		// Only read when isFIRFreqMinEnableIIR returns true.
		return 0.0;
	}

	/**
	 * Writes one salvo: its timeslots from the cursor on, its FIR set, and its salvo information.
	 * A salvo neither standard nor TFM has no timeslot and writes nothing.
	 *
	 * @return the cursor after the salvo
	 */
	protected TimeslotCursor configureGenericSalvo(final ISalvoBase salvoBase, final int salvoIdx, final TimeslotCursor cursor,
			final boolean calibrationModeEnabled) {
		// The cursor comes back unchanged, so the next salvo starts at the same timeslot and FIR
		// set.
		if (!(salvoBase instanceof ISalvo) && !(salvoBase instanceof ISalvoTFM)) {
			return cursor;
		}
		final SettingsBufferWriter setter = this.getSetter();
		final ITransducerEmission emission = salvoBase.getTransducerEmission();
		final ITransducerReception reception = salvoBase.getTransducerReception();
		final double samplingFrequency = reception.getSamplingFrequency();
		final double pulseWidth = emission.getPulseWidth();
		final int timeslotSettingsIdxMin = cursor.timeslotSettingsIdx;
		// The salvo uses a contiguous range: starting at 4 with 3 timeslots gives 4..6. A salvo
		// with no timeslot gives max = min - 1, and no timeslot is written.
		final int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvoBase.getTimeslotCount() - 1;
		// Null for a TFM salvo, which therefore gets no FIR, IIR, gates, TCG or gain here.
		final ISalvo salvo = salvoBase instanceof ISalvo ? (ISalvo) salvoBase : null;

		// The coefficients are computed once per salvo and stored in set firSetIdx; each timeslot
		// of the salvo points to that set.
		final FIRCoeff fir = (salvo == null || salvo.getFIR() == null) ? null : this.firComputer.computeFIR(reception, salvo.getFIR());
		if (fir != null) {
			setter.set_fir_coeffs(fir.getCoeffs(), cursor.firSetIdx);
		}
		// The MHz threshold is scaled by 1e6 before it is compared with the FIR's low cut-off. For
		// example, a threshold of 2.0 requires a cut-off of at least 2e6. With no FIR and this
		// requirement on, the IIR stays off.
		final boolean iirEnabled = salvo != null && salvo.isIirFilterEnabled()
				&& (!this.isFIRFreqMinEnableIIR() || (fir != null && fir.getFreqMin() >= this.getFIRFreqMinEnableIIR() * 1e6));

		int convChannel = -1;
		// A phased-array reception has one sampling setting. A conventional one is set on the
		// mapped channel of its first active channel, and an empty channel set throws
		// NoSuchElementException here.
		if (reception.isPhasedArray()) {
			setter.set_staticParam_gl_sampling_pa(samplingFrequency);
		} else {
			convChannel = reception.getChannelMapping(reception.getActiveChannels().iterator().next());
			setter.set_staticParam_gl_sampling_cv(convChannel, samplingFrequency);
		}

		for (int timeslotIdx = 0; timeslotIdx < salvoBase.getTimeslotCount(); timeslotIdx++) {
			final int timeslotSettingsIdx = timeslotSettingsIdxMin + timeslotIdx;
			final ITimeslotBase timeslot = salvoBase.getTimeslot(timeslotIdx);

			// Emission
			for (final int channel : timeslot.getEmissionActiveChannels()) {
				final int realChannel = emission.getChannelMapping(channel);
				// Only an ITimeslot carries emission delays; other timeslot kinds fire with 0.
				final double delay = (timeslot instanceof ITimeslot) ? ((ITimeslot) timeslot).getEmissionDelay(channel) : 0.0;
				if (emission.isPhasedArray()) {
					setter.set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannel, true);
					setter.set_dynamicParam_loisRetardEmission_pa(timeslotSettingsIdx, realChannel, delay);
				} else {
					setter.set_dynamicParam_pg_conv_activ_ch(timeslotSettingsIdx, realChannel, true);
					setter.set_dynamicParam_pg_pulse_width_conv(timeslotSettingsIdx, realChannel, pulseWidth);
					setter.set_dynamicParam_loisRetardEmission_cv(timeslotSettingsIdx, realChannel, delay);
				}
			}
			// The pulse width and pipe delay are per timeslot, whatever its active emission
			// channels are.
			if (emission.isPhasedArray()) {
				this.set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx, pulseWidth);
				setter.set_dynamicParam_pa_pipe_delay(timeslotSettingsIdx,
						GekkoGenericFwStandardSettingsGenerator.getPAPipeDelay(pulseWidth, this.getFwProperties(), timeslot), samplingFrequency);
			} else {
				setter.set_dynamicParam_conv_pipe_delay(timeslotSettingsIdx,
						GekkoGenericFwStandardSettingsGenerator.getConvPipeDelay(pulseWidth, this.getFwProperties()), samplingFrequency);
			}

			// Reception: the focusing starts with the earliest reception delay
			if (reception.isPhasedArray()) {
				// The raw delay is read back after each write, so the minimum is in the writer's
				// own units. With no active reception channel the focus start falls back to 0.
				int focusRaw = Integer.MAX_VALUE;
				for (final int channel : timeslot.getReceptionActiveChannels()) {
					final int realChannel = reception.getChannelMapping(channel);
					setter.set_dynamicParam_sum_active_ch(timeslotSettingsIdx, realChannel, true);
					setter.set_dynamicParam_st_reception_delay_ch(timeslotSettingsIdx, realChannel, timeslot.getReceptionDelay(channel), samplingFrequency);
					focusRaw = Math.min(focusRaw, setter.get_dynamicParam_st_reception_delay_ch_raw(timeslotSettingsIdx, realChannel));
				}
				setter.set_dynamicParam_st_reception_start_focus_raw(timeslotSettingsIdx, focusRaw == Integer.MAX_VALUE ? 0 : focusRaw);
				// The aperture is the count of active reception channels in this timeslot.
				setter.set_dynamicParam_sum_aperture(timeslotSettingsIdx, timeslot.getReceptionActiveChannels().size());
				setter.set_dynamicParam_sum_mux_pc(timeslotSettingsIdx, IChunkSumMuxSetter.Voie_remontee.PA);
			} else {
				setter.set_dynamicParam_sum_mux_pc(timeslotSettingsIdx, GekkoGenericFwStandardSettingsGenerator.getConvChannel(reception));
			}
			setter.set_sum_em(timeslotSettingsIdx, reception.isPhasedArray());

			// Digitization
			setter.set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, salvoBase.getSamplingDelay(), samplingFrequency);
			// The depth is converted to a sample count by the platform tools, while the delay is
			// passed with the frequency for the writer to convert.
			setter.set_dynamicParam_sq_digit_depth(timeslotSettingsIdx, this.tools.computeDigitSampleCount(samplingFrequency, salvoBase.getSamplingDepth()));
			setter.set_dynamicParam_sq_prf_value(timeslotSettingsIdx, salvoBase.getPRF());
			// Averaging is enabled only for a step above 1; a step of 1 still writes 1 as the
			// iteration count.
			final int averageCount = reception.getAverageMode().getStep();
			setter.set_dynamicParam_avm(timeslotSettingsIdx, averageCount > 1);
			setter.set_dynamicParam_avm_iter_nbr(timeslotSettingsIdx, averageCount);
			// When the setting is static, every timeslot writes its salvo's flag to slot 0, so the
			// last salvo configured decides it.
			setter.set_staticOrDynamicParam_iir_e(this.isIIRSettingsDynamic() ? timeslotSettingsIdx : 0, iirEnabled);
			if (salvo != null) {
				setter.set_dynamicParam_fir_e(timeslotSettingsIdx, fir != null);
				if (fir != null) {
					setter.set_dynamicParam_fir_coeff_set_id(timeslotSettingsIdx, cursor.firSetIdx);
					// The symmetric flag follows the coefficients actually computed, not the FIR
					// request.
					setter.set_dynamicParam_fir_s(timeslotSettingsIdx, isSymmetric(fir.getCoeffs()));
					setter.set_dynamicParam_fir_used_coeffs(timeslotSettingsIdx, fir.getCoeffs().length);
					setter.set_dynamicParam_fir_mult_coeff(timeslotSettingsIdx, fir.getMultCoeff());
				}
				this.initializeGates(salvo, timeslotIdx, timeslotSettingsIdx);
				GekkoGenericFwStandardSettingsGenerator.initializeTCG(setter, salvo, salvo.getTimeslot(timeslotIdx), timeslotSettingsIdx);
			}
		}

		// Written after the timeslot loop, covering the salvo's whole global range at once.
		this.configureSalvoGain(salvoBase, timeslotSettingsIdxMin, timeslotSettingsIdxMax, calibrationModeEnabled);
		// Entry salvoIdx + 1 receives the global index of the salvo's last timeslot.
		setter.set_staticParam_indice_time_slot_max_rafale(salvoIdx + 1, timeslotSettingsIdxMax);
		// For example, a salvo on timeslots 4..6 with a FIR, started at FIR set 1, yields a cursor
		// at timeslot 7 and FIR set 2.
		return new TimeslotCursor(timeslotSettingsIdxMax + 1, cursor.firSetIdx + (fir != null ? 1 : 0));
	}

	/**
	 * Writes the gains of a standard salvo on its timeslots.
	 */
	protected void configureSalvoGain(final ISalvoBase salvoBase, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax,
			final boolean calibrationModeEnabled) {
		// A TFM salvo has its gain checked in checkFullSettingConfigurationInternal, but nothing
		// is written for it here.
		if (salvoBase instanceof ISalvo) {
			final ISalvo salvo = (ISalvo) salvoBase;
			this.initializeGain(salvo, salvo.getAnalogicGainOnElementaryChannel(), salvo.getFirstNumericGainOnSum(),
					salvo.getSecondNumericGainOnSum(), salvo.getBeamBalancingGains(), timeslotSettingIdxMin, timeslotSettingIdxMax,
					calibrationModeEnabled);
		}
	}

	/**
	 * The checks of the base, and the analog gain of each standard or TFM salvo: a gain out of
	 * range is refused before anything is stored.
	 */
	@Override
	protected void checkFullSettingConfigurationInternal(final IFullSettingsData data, final IAcquisitionInformation infos) throws HALSettingsGeneratorDataInvalidException {
		// The base checks run first; the gain check then throws on the first salvo out of range.
		super.checkFullSettingConfigurationInternal(data, infos);
		for (final ISalvoBase salvo : ((IFullSettingsDataGeneric) data).getSalvoes()) {
			if (salvo instanceof ISalvo || salvo instanceof ISalvoTFM) {
				this.checkAnalogGain(salvo.getTransducerReception().isPhasedArray(), salvo instanceof ISalvo
						? ((ISalvo) salvo).getAnalogicGainOnElementaryChannel() : ((ISalvoTFM) salvo).getAnalogicGainOnElementaryChannel(), false);
			}
		}
	}

	/**
	 * The analog gain lies within the firmware range of its reception, PA or conventional (the
	 * calibration range in calibration mode, or while the system is not calibrated).
	 */
	private void checkAnalogGain(final boolean isPA, final double ana, final boolean calibrationModeEnabled) {
		// Four ranges are possible, PA or conventional, each with a normal and a calibration
		// variant. An uncalibrated system always gets the calibration ones.
		final boolean calibration = calibrationModeEnabled || !this.calibrationManager.isCalibrated();
		final FwProperties fwProperties = this.getFwProperties();
		final double anaMin = isPA ? (calibration ? fwProperties.getAnalogGainPAMinForCalibration() : fwProperties.getAnalogGainPAMin())
				: (calibration ? fwProperties.getAnalogGainConvMinForCalibration() : fwProperties.getAnalogGainConvMin());
		final double anaMax = isPA ? (calibration ? fwProperties.getAnalogGainPAMaxForCalibration() : fwProperties.getAnalogGainPAMax())
				: (calibration ? fwProperties.getAnalogGainConvMaxForCalibration() : fwProperties.getAnalogGainConvMax());
		// The bounds are inclusive: a gain equal to anaMin or anaMax passes.
		if (ana < anaMin || ana > anaMax) {
			throw new HALInvalidValueRangeException("Analog gain", ana, anaMin, anaMax);
		}
	}

	/**
	 * Writes the analog gain (linearized for a conventional reception) and the numeric gains of the
	 * timeslots; the beam balancing gain of a timeslot adds to the second numeric gain. The analog
	 * gain stays within the firmware range (see checkAnalogGain).
	 */
	protected void initializeGain(final ISalvoBase salvoBase, final double ana, final double numSum1, final double numSum2,
			final List<Double> beamBalancingGain, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax,
			final boolean calibrationModeEnabled) {
		final ITransducerReception reception = salvoBase.getTransducerReception();
		final boolean isPA = reception.isPhasedArray();
		// Checked again at write time because the calibration mode can differ from the one used
		// during the full-settings check.
		this.checkAnalogGain(isPA, ana, calibrationModeEnabled);
		// A conventional gain is linearized for the mapped channel of the first active reception
		// channel; a PA gain is written as given.
		final double anaCommand = isPA ? ana
				: this.settingsAjuster.linearizeConvAnalogicGain(reception.getChannelMapping(reception.getActiveChannels().iterator().next()), ana);

		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
			final int timeslotIdx = timeslotSettingsIdx - timeslotSettingIdxMin;
			// A missing or short balancing list adds 0. For example, numSum2 3.0 with a balancing
			// of 1.5 writes 4.5.
			final double balancing = (beamBalancingGain != null && timeslotIdx < beamBalancingGain.size()) ? beamBalancingGain.get(timeslotIdx) : 0.0;
			this.getSetter().set_dynamicParam_gain(isPA, reception.isTofd(), timeslotSettingsIdx, anaCommand, numSum1);
			this.getSetter().set_dynamicParam_dg_gain_ajust_value(isPA, timeslotSettingsIdx, numSum2 + balancing);
		}
	}

	/**
	 * Signal gates: one firmware gate per gate and decimation factor; peak gates: one per gate with
	 * peak detection. Starts and widths are in samples from the start of the digitization.
	 */
	private void initializeGates(final ISalvo salvo, final int timeslotIdx, final int timeslotSettingsIdx) {
		final SettingsBufferWriter setter = this.getSetter();
		final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		// Entry i limits the result sample count of firmware signal gate i.
		final int[] maxGateResolutions = this.getMaxGateResolutions();
		int signalGateIdx = 0;
		int peakGateIdx = 0;
		for (final IGate gate : salvo.getGates()) {
			final double length = gate.getLength(timeslotIdx);
			// The start is measured from the start of digitization and rounded. A gate delay of
			// 12e-6 with a sampling delay of 10e-6 at 100e6 gives 200. A gate before the
			// digitization gives a negative start.
			final int start = (int) Math.round((gate.getDelay(timeslotIdx) - salvo.getSamplingDelay()) * samplingFrequency);
			// The width is taken at decimation 1 and shared by the signal and peak gates built
			// from this gate.
			final int width = this.tools.computeGateSampleCount(samplingFrequency, length, 1);
			// Each decimation factor takes its own firmware gate slot, so a gate with two factors
			// uses two slots with the same start and width.
			for (final int decimationFactor : gate.getSignalEnabled()) {
				// The limit is the smaller of the firmware's gate count and the length of the
				// resolution table, which keeps the array access below in range.
				if (signalGateIdx >= Math.min(this.getFwProperties().getSignalGateCountMax(), maxGateResolutions.length)) {
					throw new HALSettingsGeneratorDataInvalidException("Too many signal gates");
				}
				final int resultWidth = this.tools.computeGateSampleCount(samplingFrequency, length, decimationFactor);
				if (resultWidth > maxGateResolutions[signalGateIdx]) {
					throw new HALInvalidValueRangeException("Sample count of gate " + gate.getId(), resultWidth, 0, maxGateResolutions[signalGateIdx]);
				}
				setter.set_dynamicParam_w_id(timeslotSettingsIdx, signalGateIdx, gate.getId());
				setter.set_dynamicParam_w_mode(timeslotSettingsIdx, signalGateIdx, true, gate.isSynchronized());
				setter.set_dynamicParam_w_dec_factor(timeslotSettingsIdx, signalGateIdx, decimationFactor);
				setter.set_dynamicParam_w_start_depth(timeslotSettingsIdx, signalGateIdx, start);
				setter.set_dynamicParam_w_width(timeslotSettingsIdx, signalGateIdx, width);
				setter.set_dynamicParam_w_result_width(timeslotSettingsIdx, signalGateIdx, resultWidth);
				signalGateIdx++;
			}
			if (gate.isPeakEnabled()) {
				if (peakGateIdx >= this.getFwProperties().getPeakGateCountMax()) {
					throw new HALSettingsGeneratorDataInvalidException("Too many peak gates");
				}
				// The settings enums are mapped to the setter enums by ordinal, so their constant
				// order must match. A null maps to the first constant.
				final IChunkGatePeakSetter.TypeSeuil thresholdType = IChunkGatePeakSetter.TypeSeuil.values()[gate.getThresholdType() == null ? 0 : gate.getThresholdType().ordinal()];
				final IChunkGatePeakSetter.TypeDetection detection = IChunkGatePeakSetter.TypeDetection.values()[gate.getPeakDetectionMode() == null ? 0 : gate.getPeakDetectionMode().ordinal()];
				setter.set_dynamicParam_hg_gate_id(timeslotSettingsIdx, peakGateIdx, gate.getId());
				setter.set_dynamicParam_hg_gate_mode(timeslotSettingsIdx, peakGateIdx, gate.isSynchronized(), false, thresholdType, detection, true);
				setter.set_dynamicParam_hg_gate_start_depth(timeslotSettingsIdx, peakGateIdx, start);
				setter.set_dynamicParam_hg_gate_width(timeslotSettingsIdx, peakGateIdx, width);
				setter.set_dynamicParam_hg_gate_threshold_low(timeslotSettingsIdx, peakGateIdx,
						(int) Math.round(gate.getThreshold() * this.getFwProperties().getConvAmplitudeRefValue() / 100.0));
				setter.set_dynamicParam_hg_gate_threshold_high(timeslotSettingsIdx, peakGateIdx, (int) this.getFwProperties().getConvAmplitudeMaxValue());
				setter.set_dynamicParam_hg_gate_sync_src(timeslotSettingsIdx, peakGateIdx, gate.getSynchroId());
				peakGateIdx++;
			}
		}
		setter.set_dynamicParam_gate_number_stream(timeslotSettingsIdx, signalGateIdx);
		// Sets one bit per signal gate, lowest first. Three gates give 0b111, which is 7, and no
		// gate gives 0.
		setter.set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, (1 << signalGateIdx) - 1);
	}

	/**
	 * Compares mirrored pairs only. The middle coefficient of an odd length is unchecked, {1,2,1}
	 * is symmetric, and an empty array counts as symmetric.
	 */
	private static boolean isSymmetric(final int[] coeffs) {
		for (int i = 0; i < coeffs.length / 2; i++) {
			if (coeffs[i] != coeffs[coeffs.length - 1 - i]) {
				return false;
			}
		}
		return true;
	}
}
