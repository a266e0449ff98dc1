/*
 * Turns high-level acquisition settings into named, indexed fields of one settings buffer. The
 * constructor builds eighteen chunk setter objects over the same IBufferMapperSupport, so every
 * write lands in a single shared buffer. Nearly every interface method forwards its arguments
 * unchanged to the chunk setter that owns that group of fields, keyed by timeslot, channel, gate,
 * coder or set index. The few parameters without a chunk setter are written directly by field name
 * and iteration index through the mapper: sum multiplexing, averaging, the FIR filter, sum
 * emission and the saturation bit. Some of those writes translate the value first, by enum
 * mapping, minus one, inversion or bit masking.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkAcquisitionTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Abstract base that implements the Gekko writer interface by delegation. Methods marked final
 * cannot be redirected by subclasses. The others may be overridden, and the protected raw writers
 * below let a subclass write mapper fields directly.
 */
public abstract class GekkoGenericFwGenericSettingsBufferWriter extends AGenericFwGenericSettingsBufferWriter implements IGekkoGenericFwGenericSettingsBufferWriter {
	/**
	 * Number of FIR coefficients written or cleared per set by set_fir_coeffs and
	 * clear_fir_coeffs. The fields they touch are named fir_set_coeff1 through fir_set_coeff64.
	 */
	public static final int NB_COEFFS_FIR = 64;

	/**
	 * Every chunk setter below is given the same bufferMapperSupport instance, so all of them
	 * write into one buffer. Each field is assigned exactly once, in the constructor.
	 */
	private final IChunkFrameIdSetter chunkFrameIdSetter;
	private final IChunkFrameSizeSetter chunkFrameSizeSetter;
	private final IChunkTriggerSetter chunkAcquisitionTriggerSetter;
	/**
	 * PA digitization setter, which serves most per-timeslot PA parameters and the timeslot count.
	 * It is the only setter built through the overridable factory method rather than by a direct
	 * new.
	 */
	private final IChunkDigitizationPASetter chunkDigitizationSetter;
	private final IChunkSalvoInfoSetter chunkSalvoInfoSetter;
	private final IChunkDACSetter chunkDACSetter;
	private final IChunkBlockSelectSetter chunkBlockSelectSetter;
	private final IChunkCoderSetter chunkCoderSetter;
	private final IChunkTransducerCalibrationPASetter chunkTransducerCalibrationPASetter;
	private final IChunkCalibrationPASetter chunkCalibrationPASetter;
	private final IChunkFMCSetter chunkFMCSetter;
	private final IChunkGateGeneralSetter chunkGateGeneralSetter;
	private final IChunkGateSignalSetter chunkGateSignalSetter;
	private final IChunkTransducerCalibrationConvSetter chunkTransducerCalibrationConvSetter;
	private final IChunkDigitizationConvSetter chunkDigitizationConvSetter;
	private final IChunkGatePeakSetter chunkGatePeakSetter;
	private final IChunkGainSetter chunkGainSetter;
	private final IChunkCalibrationConvSetter chunkCalibrationConvSetter;

	/**
	 * The superclass is initialised first with the platform properties and the mapper; the setters
	 * are then built in the order of the field list. Only the frame size and gain setters also
	 * receive fwProperties. paType is used only by the PA digitization factory.
	 */
	public GekkoGenericFwGenericSettingsBufferWriter(IPlatformProperties platformProperties,
			IGekkoGenericFwGenericProperties fwProperties, IBufferMapperSupport bufferMapperSupport, Tools.EPAType paType) {
		super(platformProperties, bufferMapperSupport);
		chunkFrameIdSetter = new ChunkFrameIdSetter(bufferMapperSupport);
		chunkFrameSizeSetter = new ChunkFrameSizeSetter(bufferMapperSupport, fwProperties);
		chunkAcquisitionTriggerSetter = new ChunkAcquisitionTriggerSetter(bufferMapperSupport);
		// The factory is called from inside this constructor. A subclass override therefore runs
		// before that subclass's own field initializers, and can depend only on the three
		// arguments it receives.
		chunkDigitizationSetter = createChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
		chunkSalvoInfoSetter = new ChunkSalvoInfoSetter(bufferMapperSupport);
		chunkDACSetter = new ChunkDACSetter(bufferMapperSupport);
		chunkBlockSelectSetter = new ChunkBlockSelectSetter(bufferMapperSupport);
		chunkCoderSetter = new ChunkCoderSetter(bufferMapperSupport);
		chunkTransducerCalibrationPASetter = new ChunkTransducerCalibrationPASetter(bufferMapperSupport);
		chunkCalibrationPASetter = new ChunkCalibrationPASetter(bufferMapperSupport);
		chunkFMCSetter = new ChunkFMCSetter(bufferMapperSupport);
		chunkGateGeneralSetter = new ChunkGateGeneralSetter(bufferMapperSupport);
		chunkGateSignalSetter = new ChunkGateSignalSetter(bufferMapperSupport);
		chunkTransducerCalibrationConvSetter = new ChunkTransducerCalibrationConvSetter(bufferMapperSupport);
		// This setter takes its platform properties from getPlatformProperties() of the
		// superclass, not from the constructor argument used for the PA setter.
		chunkDigitizationConvSetter = new ChunkDigitizationConvSetter(getPlatformProperties(), bufferMapperSupport);
		chunkGatePeakSetter = new ChunkGatePeakSetter(bufferMapperSupport);
		chunkGainSetter = new ChunkGainSetter(bufferMapperSupport, fwProperties);
		chunkCalibrationConvSetter = new ChunkCalibrationConvSetter(bufferMapperSupport);
	}

	/**
	 * Hook for subclasses to supply a different PA digitization setter. The default builds
	 * ChunkDigitizationPASetter from the same platform properties, mapper and PA type. The
	 * returned object becomes the target of every PA digitization call below.
	 */
	protected IChunkDigitizationPASetter createChunkDigitizationPASetter(IPlatformProperties platformProperties,
                                                                         IBufferMapperSupport bufferMapperSupport,
                                                                         Tools.EPAType paType) {
		return new ChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
	}


	/**
	 * Lossless frame layout sizes and addresses (frame, shot, footer) all go to the frame size
	 * setter, which was built with fwProperties. The frame and shot methods are final; the footer
	 * ones can be overridden.
	 */
	@Override
	public final void set_staticParam_size_frame_lossless(int size_frame_lossless) {
		chunkFrameSizeSetter.set_staticParam_size_frame_lossless(size_frame_lossless);
	}

	@Override
	public final void set_staticParam_addr_shot_lossless(int addr_shot) {
		chunkFrameSizeSetter.set_staticParam_addr_shot_lossless(addr_shot);
	}

	@Override
	public final void set_staticParam_size_shot_lossless(int size_shot) {
		chunkFrameSizeSetter.set_staticParam_size_shot_lossless(size_shot);
	}

	@Override
	public void set_staticParam_addr_footer_lossless(int addr_footer) {
		chunkFrameSizeSetter.set_staticParam_addr_footer_lossless(addr_footer);
	}

	@Override
	public void set_staticParam_size_footer_lossless(int size_footer) {
		chunkFrameSizeSetter.set_staticParam_size_footer_lossless(size_footer);
	}

	/**
	 * Acquisition mode, software timer, coder top count and coder inhibition are handled by the
	 * acquisition trigger setter.
	 */
	@Override
	public final void set_staticParam_sq_acq_mode(IChunkTriggerSetter.Sq_acq_mode mode) {
		chunkAcquisitionTriggerSetter.set_staticParam_sq_acq_mode(mode);
	}

	@Override
	public final void set_staticParam_c_timer_soft(int freqtimer) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_timer_soft(freqtimer);
	}

	@Override
	public void set_staticParam_c_timer_soft_visualization(int freqtimer) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_timer_soft_visualization(freqtimer);
	}

	@Override
	public final void set_staticParam_c_cnt_top_coder(int nbpascodeur) {
		chunkAcquisitionTriggerSetter.set_staticParam_c_cnt_top_coder(nbpascodeur);
	}

	@Override
	public void set_staticParam_codeur_inhib_actif(boolean enabled) {
		chunkAcquisitionTriggerSetter.set_staticParam_codeur_inhib_actif(enabled);
	}

	/**
	 * Per-channel PA gain, indexed by channel number and kept in the PA transducer calibration
	 * chunk.
	 */
	@Override
	public final void set_staticParam_cg_gain_channel_ch(int numchannel, double gain) {
		chunkTransducerCalibrationPASetter.set_staticParam_cg_gain_channel_ch(numchannel, gain);
	}

	/**
	 * Dynamic PA parameters are indexed by timeslot, and for per-channel values also by channel.
	 * They all go to whichever PA digitization setter the factory returned.
	 */
	@Override
	public final void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		chunkDigitizationSetter.set_dynamicParam_pg_activ_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public final void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channelIdx, double delay) {
		chunkDigitizationSetter.set_dynamicParam_loisRetardEmission_pa(timeslotIdx, channelIdx, delay);
	}

	@Override
	public final void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
		chunkDigitizationSetter.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
	}

	@Override
	public final void set_dynamicParam_st_reception_start_focus_raw(int timeslotIdx, int focus_raw) {
		chunkDigitizationSetter.set_dynamicParam_st_reception_start_focus_raw(timeslotIdx, focus_raw);
	}

	/**
	 * Apart from the gain count methods, this is the only read-back in the class. It returns the
	 * raw stored reception delay for one timeslot and channel, as held by the PA digitization
	 * setter.
	 */
	@Override
	public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx) {
		return chunkDigitizationSetter.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelIdx);
	}

	/**
	 * The delay is passed together with the sampling frequency. Any conversion to the stored raw
	 * form is done by the digitization setter, not here.
	 */
	@Override
	public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelIdx, delay, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		chunkDigitizationSetter.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx, isActive);
	}

	/**
	 * The digit delay and pipe delay also take a sampling frequency, which is handed on unchanged
	 * for the same conversion.
	 */
	@Override
	public final void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_sq_digit_delay(timeslotIdx, delay, samplingFrequency);
	}

	@Override
	public final void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency) {
		chunkDigitizationSetter.set_dynamicParam_pa_pipe_delay(numtimeslot, time_us, samplingFrequency);
	}

	@Override
	public final void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints) {
		chunkDigitizationSetter.set_dynamicParam_sq_digit_depth(numtimeslot, nbpoints);
	}

	@Override
	public final void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf) {
		chunkDigitizationSetter.set_dynamicParam_sq_prf_value(timeslotIdx, prf);
	}

	@Override
	public final void set_dynamicParam_sum_aperture(int numtimeslot, int nbvoiesactives) {
		chunkDigitizationSetter.set_dynamicParam_sum_aperture(numtimeslot, nbvoiesactives);
	}

	/**
	 * Static count of timeslots. It is stored by the same PA digitization setter that holds the
	 * per-timeslot parameters.
	 */
	@Override
	public final void set_staticParam_sq_time_slot_number(int nbtimeslots) {
		chunkDigitizationSetter.set_staticParam_sq_time_slot_number(nbtimeslots);
	}

	@Override
	public final void set_staticParam_hv_pulse_voltage_pa(int numgroup, int voltage) {
		chunkDigitizationSetter.set_staticParam_hv_pulse_voltage_pa(numgroup, voltage);
	}

	@Override
	public final void set_staticParam_gl_sampling_pa(double freq) {
		chunkDigitizationSetter.set_staticParam_gl_sampling_pa(freq);
	}

	/**
	 * IIR enable per timeslot, also routed to the PA digitization setter.
	 */
	@Override
	public void set_staticOrDynamicParam_iir_e(int timeslotIdx, boolean iirEnabled) {
		chunkDigitizationSetter.set_staticOrDynamicParam_iir_e(timeslotIdx, iirEnabled);
	}

	/**
	 * The DAC curve arrays are passed through as given. The curve id used here is the value a
	 * timeslot refers to through set_dynamicParam_dacd_curve_id.
	 */
	@Override
	public void set_dac_curve(int idcurve, double[] tof, double[] slope) {
		chunkDACSetter.set_dac_curve(idcurve, tof, slope);
	}

	@Override
	public final void set_dynamicParam_dacd_curve_id(int numtimeslot, int idcourbe) {
		chunkDACSetter.set_dynamicParam_dacd_curve_id(numtimeslot, idcourbe);
	}

	@Override
	public void set_dynamicParam_dacd_e(int numtimeslot, boolean dacnumerique) {
		chunkDACSetter.set_dynamicParam_dacd_e(numtimeslot, dacnumerique);
	}

	@Override
	public void set_dynamicParam_dacd_offset(int numtimeslot, double gainOffset) {
		chunkDACSetter.set_dynamicParam_dacd_offset(numtimeslot, gainOffset);
	}

	@Override
	public void set_dynamicParam_dacd_mode(int numtimeslot, boolean dacSynchronized) {
		chunkDACSetter.set_dynamicParam_dacd_mode(numtimeslot, dacSynchronized);
	}

	/**
	 * Settings id and frame version go to the frame id chunk.
	 */
	@Override
	public final void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId) {
		chunkFrameIdSetter.set_staticParam_settings_id(settingsMajorId, settingsMinorId);
	}

	@Override
	public final void set_staticParam_frame_version(short frameVersion) {
		chunkFrameIdSetter.set_staticParam_frame_version(frameVersion);
	}

	/**
	 * Salvo information: the maximum timeslot index per salvo id and the number of active salvos.
	 */
	@Override
	public final void set_staticParam_indice_time_slot_max_rafale(int id, int indicetimeslotmaxrale) {
		chunkSalvoInfoSetter.set_staticParam_indice_time_slot_max_rafale(id, indicetimeslotmaxrale);
	}

	@Override
	public final void set_staticParam_rafales_actives_qty(int salvoCount) {
		chunkSalvoInfoSetter.set_staticParam_rafales_actives_qty(salvoCount);
	}

	/**
	 * Lossless block selection is a single static flag held by the block select setter.
	 */
	@Override
	public final void set_staticParam_fb_lossless_block_select(boolean tirs) {
		chunkBlockSelectSetter.set_staticParam_fb_lossless_block_select(tirs);
	}
	/**
	 * Per-coder state flags, simulation mux and speed, IO multiplexing and rollscan settings are
	 * all held by the coder setter.
	 */
	@Override
	public void set_staticParam_c_state_coder_quadratureMode(int numcodeur, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_quadratureMode(numcodeur, enable);
	}

	@Override
	public void set_staticParam_c_state_coder_inputAB_inversion(int numcodeur, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_inputAB_inversion(numcodeur, enable);
	}

	@Override
	public void set_staticParam_c_state_coder_invert(int numcodeur, boolean enable) {
		chunkCoderSetter.set_staticParam_c_state_coder_invert(numcodeur, enable);
	}

	@Override
	public void set_staticParam_inout_mux(boolean io1InputMode, boolean io2InputMode) {
		chunkCoderSetter.set_staticParam_inout_mux(io1InputMode, io2InputMode);
	}

	@Override
	public void set_staticParam_rollscan_enable(boolean enable) {
		chunkCoderSetter.set_staticParam_rollscan_enable(enable);
	}

	@Override
	public void set_staticParam_rollscan_press_duration(int duration) {
		chunkCoderSetter.set_staticParam_rollscan_press_duration(duration);
	}

	@Override
	public void set_staticParam_rollscan_en_raz(int inputCoderUsedForReset) {
		chunkCoderSetter.set_staticParam_rollscan_en_raz(inputCoderUsedForReset);
	}

	@Override
	public void set_staticParm_c_mux_coder(int numcodeur, boolean simulation) {
		chunkCoderSetter.set_staticParm_c_mux_coder(numcodeur, simulation);
	}

	@Override
	public void set_staticParam_c_simu_d(int numcodeur, boolean invert) {
		chunkCoderSetter.set_staticParam_c_simu_d(numcodeur, invert);
	}

	@Override
	public void set_staticParam_c_simu_v(int numcodeur, double freq) {
		chunkCoderSetter.set_staticParam_c_simu_v(numcodeur, freq);
	}

	/**
	 * PA gain table entry at the given index. count_staticParam_pa_gain_values reports how many
	 * entries the calibration setter holds, which gives callers the range of valid indexes.
	 */
	@Override
	public void set_staticParam_pa_gain_value(int index, int value) {
		chunkCalibrationPASetter.set_staticParam_pa_gain_value(index, value);
	}

	@Override
	public int count_staticParam_pa_gain_values() {
		return chunkCalibrationPASetter.count_staticParam_pa_gain_values();
	}

	/**
	 * FMC lossless address and size, sum VM enable and per-timeslot VM aperture go to the FMC
	 * setter.
	 */
	@Override
	public void set_staticParam_addr_fmc_lossless(int addr_fmc) {
		chunkFMCSetter.set_staticParam_addr_fmc_lossless(addr_fmc);
	}

	@Override
	public void set_staticParam_size_fmc_lossless(int size_fmc) {
		chunkFMCSetter.set_staticParam_size_fmc_lossless(size_fmc);
	}

	@Override
	public void set_staticParam_sum_vm(boolean enabled) {
		chunkFMCSetter.set_staticParam_sum_vm(enabled);
	}

	@Override
	public void set_dynamicParam_vm_aperture(int numtimeslot, int aperture) {
		chunkFMCSetter.set_dynamicParam_vm_aperture(numtimeslot, aperture);
	}

	/**
	 * Per-timeslot gate count and lossless gate selection are held by the general gate setter.
	 */
	@Override
	public void set_dynamicParam_gate_number_stream(int numtimeslot, int nbGates) {
		chunkGateGeneralSetter.set_dynamicParam_gate_number_stream(numtimeslot, nbGates);
	}

	@Override
	public void set_dynamicParam_fb_lossless_gate_select(int numtimeslot, int value) {
		chunkGateGeneralSetter.set_dynamicParam_fb_lossless_gate_select(numtimeslot, value);
	}

	/**
	 * Acquisition gate fields are indexed by timeslot and gate number and go to the gate signal
	 * setter.
	 */
	@Override
	public void set_dynamicParam_w_id(int numtimeslot, int numporteacq, int idsoft) {
		chunkGateSignalSetter.set_dynamicParam_w_id(numtimeslot, numporteacq, idsoft);
	}

	@Override
	public void set_dynamicParam_w_mode(int numtimeslot, int numporteacq, boolean porteactive, boolean synchroactive) {
		chunkGateSignalSetter.set_dynamicParam_w_mode(numtimeslot, numporteacq, porteactive, synchroactive);
	}

	@Override
	public void set_dynamicParam_w_dec_factor(int numtimeslot, int numporteacq, int facteurdecimation) {
		chunkGateSignalSetter.set_dynamicParam_w_dec_factor(numtimeslot, numporteacq, facteurdecimation);
	}

	@Override
	public void set_dynamicParam_w_start_depth(int numtimeslot, int numporteacq, int numechstart) {
		chunkGateSignalSetter.set_dynamicParam_w_start_depth(numtimeslot, numporteacq, numechstart);
	}

	@Override
	public void set_dynamicParam_w_width(int numtimeslot, int numporteacq, int profacq) {
		chunkGateSignalSetter.set_dynamicParam_w_width(numtimeslot, numporteacq, profacq);
	}

	@Override
	public void set_dynamicParam_w_result_width(int numtimeslot, int numporteacq, int profacqdec) {
		chunkGateSignalSetter.set_dynamicParam_w_result_width(numtimeslot, numporteacq, profacqdec);
	}

	/**
	 * Conventional channel gain, held by the conventional transducer calibration chunk.
	 */
	@Override
	public void set_staticParam_cg_gain_channel_conv(int numchannel, double gain) {
		chunkTransducerCalibrationConvSetter.set_staticParam_cg_gain_channel_conv(numchannel, gain);
	}

	/**
	 * Conventional voltage, sampling, pulse, delay, attenuator and VCA settings go to the
	 * conventional digitization setter.
	 */
	@Override
	public void set_staticParam_hv_pulse_voltage_conv(int groupIdx, int voltage) {
		chunkDigitizationConvSetter.set_staticParam_hv_pulse_voltage_conv(groupIdx, voltage);
	}

	@Override
	public void set_staticParam_gl_sampling_cv(int channelIdx, double samplingFrequency) {
		chunkDigitizationConvSetter.set_staticParam_gl_sampling_cv(channelIdx, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_pg_conv_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		chunkDigitizationConvSetter.set_dynamicParam_pg_conv_activ_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_conv(int timeslotIdx, int channelIdx, double pulsewidth_ns) {
		chunkDigitizationConvSetter.set_dynamicParam_pg_pulse_width_conv(timeslotIdx, channelIdx, pulsewidth_ns);
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_cv(int timeslotIdx, int channelIdx, double delay) {
		chunkDigitizationConvSetter.set_dynamicParam_loisRetardEmission_cv(timeslotIdx, channelIdx, delay);
	}

	@Override
	public void set_dynamicParam_conv_pipe_delay(int timeslotIdx, double time_us, double samplingFrequency) {
		chunkDigitizationConvSetter.set_dynamicParam_conv_pipe_delay(timeslotIdx, time_us, samplingFrequency);
	}

	@Override
	public void set_staticParam_conv_attenuator(int channelIdx, boolean enabled) {
		chunkDigitizationConvSetter.set_staticParam_conv_attenuator(channelIdx, enabled);
	}

	@Override
	public void set_staticParam_conv_enable_vca(boolean enabled) {
		chunkDigitizationConvSetter.set_staticParam_conv_enable_vca(enabled);
	}

	/**
	 * Measurement gate fields are indexed by timeslot and gate number and go to the peak gate
	 * setter.
	 */
	@Override
	public void set_dynamicParam_hg_gate_id(int numtimeslot, int numportemesure, int idsoft) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_id(numtimeslot, numportemesure, idsoft);
	}

	/**
	 * The mode call passes all seven arguments unchanged in one call, so the peak gate setter
	 * receives every mode flag together.
	 */
	@Override
	public void set_dynamicParam_hg_gate_mode(int numtimeslot, int numportemesure, boolean synchroactive,
			boolean filtrageactif, IChunkGatePeakSetter.TypeSeuil typeseuil, IChunkGatePeakSetter.TypeDetection typedetection,
			boolean porteactive) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_mode(numtimeslot, numportemesure, synchroactive, filtrageactif,
				typeseuil, typedetection, porteactive);
	}

	@Override
	public void set_dynamicParam_hg_gate_start_depth(int numtimeslot, int numportemesure, int numechstart) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_start_depth(numtimeslot, numportemesure, numechstart);
	}

	@Override
	public void set_dynamicParam_hg_gate_width(int numtimeslot, int numportemesure, int profacq) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_width(numtimeslot, numportemesure, profacq);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_low(int numtimeslot, int numportemesure, int threshold) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_threshold_low(numtimeslot, numportemesure, threshold);
	}

	@Override
	public void set_dynamicParam_hg_gate_threshold_high(int numtimeslot, int numportemesure, int threshold) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_threshold_high(numtimeslot, numportemesure, threshold);
	}

	@Override
	public void set_dynamicParam_hg_gate_dt_filtrage(int numtimeslot, int numportemesure, int numechdt) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_dt_filtrage(numtimeslot, numportemesure, numechdt);
	}

	@Override
	public void set_dynamicParam_hg_gate_sync_src(int numtimeslot, int numportemesure, int numportesrc) {
		chunkGatePeakSetter.set_dynamicParam_hg_gate_sync_src(numtimeslot, numportemesure, numportesrc);
	}

	/**
	 * Analog and digital gain for a timeslot; the PA and TOFD flags tell the gain setter which
	 * path is meant. That setter was also built with fwProperties.
	 */
	@Override
	public void set_dynamicParam_gain(boolean isPA, boolean isTOFD, int numtimeslot, double ana, double num) {
		chunkGainSetter.set_dynamicParam_gain(isPA, isTOFD, numtimeslot, ana, num);
	}

	@Override
	public void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int numtimeslot, double db) {
		chunkGainSetter.set_dynamicParam_dg_gain_ajust_value(isPA, numtimeslot, db);
	}

	/**
	 * Conventional gain table, kept per channel. The count gives the number of entries held for
	 * one channel.
	 */
	@Override
	public int count_staticParam_conv_gain_values(int numchannel) {
		return chunkCalibrationConvSetter.count_staticParam_conv_gain_values(numchannel);
	}

	@Override
	public void set_staticParam_conv_gain_value(int numchannel, int index, int value) {
		chunkCalibrationConvSetter.set_staticParam_conv_gain_value(numchannel, index, value);
	}

    /**
     * Written directly as sum_mux_pc at the timeslot index. PA maps to 0, and each conventional
     * channel maps to its own single bit: CV1 gives 1, CV2 gives 2, CV3 gives 4 and CV4 gives 8.
     * Any other constant reaches default and writes nothing, leaving the field as it was. A null
     * voie throws NullPointerException at the switch.
     */
    @Override
	public void set_dynamicParam_sum_mux_pc(int numtimeslot, IChunkSumMuxSetter.Voie_remontee voie) {
		switch(voie) {
		case PA:
			setUnsignedValue("sum_mux_pc", numtimeslot, 0);
			break;
		case CV1:
			setUnsignedValue("sum_mux_pc", numtimeslot, 1);
			break;
		case CV2:
			setUnsignedValue("sum_mux_pc", numtimeslot, 2);
			break;
		case CV3:
			setUnsignedValue("sum_mux_pc", numtimeslot, 4);
			break;
		case CV4:
			setUnsignedValue("sum_mux_pc", numtimeslot, 8);
			break;
        default:
            break;
		}
    }

    /**
     * Averaging mode for the timeslot, stored as 1 when enabled and 0 otherwise.
     */
    @Override
	public void set_dynamicParam_avm(int numtimeslot, boolean modemoyenneur) {
		setUnsignedValue("avm", numtimeslot, (modemoyenneur?1:0));
    }

    /**
     * The iteration count is stored minus one. For example, 4 iterations write 3, and 1 iteration
     * writes 0.
     */
    @Override
	public void set_dynamicParam_avm_iter_nbr(int numtimeslot, int nbiterationsmoyenneur) {
		setUnsignedValue("avm_iter_nbr", numtimeslot, nbiterationsmoyenneur - 1);
    }

    /**
     * The set id is written unchanged to fir_coeff_set_id. The coefficient sets themselves are
     * written by set_fir_coeffs, which uses the set id as its iteration index.
     */
    @Override
	public void set_dynamicParam_fir_coeff_set_id(int numtimeslot, int idcourbe) {
		setUnsignedValue("fir_coeff_set_id", numtimeslot, idcourbe);
    }

    /**
     * FIR enable for the timeslot, stored as 1 or 0.
     */
    @Override
	public void set_dynamicParam_fir_e(int numtimeslot, boolean modefir) {
		setUnsignedValue("fir_e", numtimeslot, (modefir?1:0));
    }

    /**
     * The stored value is inverted relative to the flag: symmetric coefficients write 0, and
     * non-symmetric coefficients write 1.
     */
    @Override
	public void set_dynamicParam_fir_s(int numtimeslot, boolean coeffssymetriques) {
		setUnsignedValue("fir_s", numtimeslot, (coeffssymetriques ? 0 : 1));
    }

    /**
     * Both coefficient counts, used and multiplier, are written unchanged.
     */
    @Override
	public void set_dynamicParam_fir_used_coeffs(int numtimeslot, int nbcoeffs) {
		setUnsignedValue("fir_used_coeffs", numtimeslot, nbcoeffs);
    }

    @Override
	public void set_dynamicParam_fir_mult_coeff(int numtimeslot, int nbcoeffs) {
		setUnsignedValue("fir_mult_coeff", numtimeslot, nbcoeffs);
    }

    /**
     * Writes exactly NB_COEFFS_FIR signed values to the fields fir_set_coeff1 to fir_set_coeff64,
     * using idSet as the iteration index. For example, j = 0 writes fircoeffs[0] to
     * fir_set_coeff1. The array needs at least 64 entries, otherwise an
     * ArrayIndexOutOfBoundsException is thrown part way through with the earlier coefficients
     * already written. Entries beyond 64 are ignored.
     */
    @Override
	public void set_fir_coeffs(int[] fircoeffs, int idSet) {
		for (int j = 0; j < NB_COEFFS_FIR; ++j)
			setSignedValue(("fir_set_coeff" + (j+1)), idSet, fircoeffs[j]);
    }

    /**
     * Writes 0 to the same 64 signed fields for the given set id.
     */
    @Override
	public void clear_fir_coeffs(int idSet) {
		for (int j = 0; j < NB_COEFFS_FIR; ++j)
			setSignedValue(("fir_set_coeff" + (j+1)), idSet, 0);
    }

	/**
	 * Sum emission for the timeslot, stored as 1 or 0 through set_boolean.
	 */
	@Override
	public void set_sum_em(int numtimeslot, boolean enabled) {
		set_boolean("sum_em", numtimeslot, enabled);
	}

	/**
	 * Public overload that fixes the mask at 4, which is bit 2, so only that bit of bit_sat_en is
	 * changed.
	 */
	@Override
	public void set_staticParam_bit_sat_en(boolean saturationEnabled) {
		set_staticParam_bit_sat_en(4, saturationEnabled);
	}

	/**
	 * Read-modify-write of bit_sat_en at iteration 0. The mask bits are first cleared, then set
	 * again only when enabled, and every other bit is kept. For example, with mask 4 and a current
	 * value of 14, disabling writes 10, and enabling from 10 writes 14 again. Reading before
	 * writing is what preserves the other bits; writing the mask alone would clear them.
	 */
	private void set_staticParam_bit_sat_en(int MASK_INTERNAL_SATURATION, boolean saturationEnabled) {
		int curVal = getUnsignedValue("bit_sat_en", 0);
		curVal &= ~MASK_INTERNAL_SATURATION;
		if(saturationEnabled) {
			curVal |= MASK_INTERNAL_SATURATION;
		}
		setUnsignedValue("bit_sat_en", 0, curVal);
	}

	/**
	 * Reads a field through getUnsignedParam of the shared mapper. It is private, and
	 * set_staticParam_bit_sat_en is its only caller here.
	 */
	@SuppressWarnings("Duplicates")
	private int getUnsignedValue(String paramname, int numiteration) {
		return bufferMapperSupport.getUnsignedParam(paramname, numiteration);
	}

	/**
	 * Protected so subclasses can write mapper fields by name and iteration index. Every direct
	 * write in this class goes through this method or setSignedValue.
	 */
	protected void setUnsignedValue(String paramname, int numiteration, int value) {
		bufferMapperSupport.setUnsignedValue(paramname, numiteration, value);
	}

	/**
	 * Signed counterpart, used here only for the FIR coefficients, which can hold negative values.
	 */
	protected void setSignedValue(String paramname, int numiteration, int value) {
		bufferMapperSupport.setSignedValue(paramname, numiteration, value);
	}

	/**
	 * Converts the flag to 1 or 0 and writes it as an unsigned value.
	 */
	private void set_boolean(String key, int numIteration, boolean value) {
		setUnsignedValue(key, numIteration, (value ? 1 : 0));
	}
}
