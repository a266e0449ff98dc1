/*
 * Fills the ATFM firmware settings buffer through a buffer mapper. The constructor builds one
 * setter per settings chunk over the mapper it is given, and each chunk interface method forwards
 * its arguments to the matching setter. The ATFM-specific values are written here directly by
 * field name through the inherited mapper: settings version, lossless TFM select flags, receive
 * channel flags, DAC offset and four digital gains, the gains converted first from decibels to
 * integer coefficients. paType, fixed at construction, is shared by the receive channel bit-field
 * writes and the digitization setter.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkAcquisitionTriggerSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

import java.nio.ByteBuffer;

/**
 * Writes the ATFM settings buffer. Each chunk goes to its chunk setter, all on the same mapper;
 * the gains of the ATFM sums are written here: analog gain in tenths of dB, digital gains as
 * coefficients (1024 = 0 dB, at most 2^24).
 */
public class GekkoGenericFwATFMSettingsBufferWriter extends AGenericFwGenericSettingsBufferWriter implements IChunkFrameIdSetter,
        IChunkFrameSizeSetter, IChunkBlockSelectSetter, IChunkTriggerSetter, IChunkCoderSetter, IChunkDigitizationPASetter,
        IChunkCalibrationPASetter, IChunkTransducerCalibrationPASetter, IChunkTransducerCalibrationConvSetter, IChunkSalvoInfoSetter
{
    /**
     * Upper clamp of a gain coefficient, 16777216. With COEFF_GN as unity this caps the gain at a
     * ratio of 16384, about 84.3 dB.
     */
    private static final int COEFF_MAX = 1 << 24;
    /**
     * Coefficient for 0 dB: a gain of g dB is written as 1024 * 10^(g/20), so 1024 stands for a
     * ratio of one.
     */
    private static final int COEFF_GN = 1 << 10;

    /**
     * PA type given to the digitization setter and to the receive channel bit-field writes; it
     * cannot change for the life of the writer.
     */
    private final Tools.EPAType paType;
    /**
     * One setter per chunk interface. Each is built once in the constructor, and each forwarding
     * method below delegates to exactly one of them.
     */
    private final IChunkFrameIdSetter chunkFrameIdSetter;
    private final IChunkFrameSizeSetter chunkFrameSizeSetter;
    private final IChunkBlockSelectSetter chunkBlockSelectSetter;
    private final IChunkTriggerSetter chunkTriggerSetter;
    private final IChunkCoderSetter chunkCoderSetter;
    private final IChunkDigitizationPASetter chunkDigitizationSetter;
    private final IChunkCalibrationPASetter chunkCalibrationPASetter;
    private final IChunkTransducerCalibrationPASetter chunkTransducerCalibrationPASetter;
    private final IChunkTransducerCalibrationConvSetter chunkTransducerCalibrationConvSetter;
    private final IChunkSalvoInfoSetter chunkSalvoInfoSetter;

    /**
     * Builds every chunk setter over the bufferMapperSupport argument, so they all write through
     * one mapper. Only the frame size setter also takes fwProperties, and only the digitization
     * setter is the ATFM variant, which takes the platform properties and paType too.
     */
    public GekkoGenericFwATFMSettingsBufferWriter(final IPlatformProperties platformProperties, final IGenericFwATFMProperties fwProperties,
                                                  final IBufferMapperSupport bufferMapperSupport, final Tools.EPAType paType)
    {
        super(platformProperties, bufferMapperSupport);
        this.paType = paType;
        chunkFrameIdSetter = new ChunkFrameIdSetter(bufferMapperSupport);
        chunkFrameSizeSetter = new ChunkFrameSizeSetter(bufferMapperSupport, fwProperties);
        chunkBlockSelectSetter = new ChunkBlockSelectSetter(bufferMapperSupport);
        chunkTriggerSetter = new ChunkAcquisitionTriggerSetter(bufferMapperSupport);
        chunkCoderSetter = new ChunkCoderSetter(bufferMapperSupport);
        chunkDigitizationSetter = new ATFMChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
        chunkCalibrationPASetter = new ChunkCalibrationPASetter(bufferMapperSupport);
        chunkTransducerCalibrationPASetter = new ChunkTransducerCalibrationPASetter(bufferMapperSupport);
        chunkTransducerCalibrationConvSetter = new ChunkTransducerCalibrationConvSetter(bufferMapperSupport);
        chunkSalvoInfoSetter = new ChunkSalvoInfoSetter(bufferMapperSupport);
    }

    /**
     * Returns the mapper held by the superclass, the one the ATFM-specific methods of this class
     * write through.
     */
    protected IBufferMapperSupport getBufferMapper()
    {
        return bufferMapperSupport;
    }

    /**
     * Public access to the superclass's settings buffer through getBuff.
     */
    public ByteBuffer getBuffer()
    {
        return getBuff();
    }

    /**
     * Public entry to the superclass's settings mapping update; nothing else is done here.
     */
    public void updateGroups()
    {
        updateSettingsMapping();
    }

    /**
     * The settings version is a single value, so it goes to index 0 of its field.
     */
    public void set_staticParam_settings_version(final int version)
    {
        bufferMapperSupport.setUnsignedValue("settings_version", 0, version);
    }

    /**
     * flags is written as given, with no masking or range check, into the entry of timeslotIdx.
     */
    public void set_dynamicParam_fb_lossless_tfm_select(final int timeslotIdx, final int flags)
    {
        bufferMapperSupport.setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, flags);
    }

    /**
     * Sets or clears one channel bit of the timeslot through the shared bit-field helper, which
     * also takes paType.
     */
    public void set_dynamicParam_ftp_rx_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive)
    {
        Tools.set_dynamicParam_bitField(bufferMapperSupport, paType, "ftp_rx_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    /**
     * The offset goes through the mapper's round with 0.1 before being written with
     * setSignedValue, so negative offsets are accepted, unlike the unsigned gain fields below.
     */
    public void set_dynamicParam_daca_offset(final int timeslotIdx, final double ana)
    {
        bufferMapperSupport.setSignedValue("daca_offset", timeslotIdx, bufferMapperSupport.round(ana, 0.1));
    }

    /**
     * The four digital gains (main and adjust, for the m and w fields) are each converted from dB
     * by getGainNumCoeff and written unsigned at timeslotIdx.
     */
    public void set_dynamicParam_dg_gain_m_value(final int timeslotIdx, final double db)
    {
        bufferMapperSupport.setUnsignedValue("dg_gain_m_value", timeslotIdx, getGainNumCoeff(db));
    }

    public void set_dynamicParam_dg_gain_ajust_m_value(final int timeslotIdx, final double db)
    {
        bufferMapperSupport.setUnsignedValue("dg_gain_ajust_m_value", timeslotIdx, getGainNumCoeff(db));
    }

    public void set_dynamicParam_dg_gain_w_value(final int timeslotIdx, final double db)
    {
        bufferMapperSupport.setUnsignedValue("dg_gain_w_value", timeslotIdx, getGainNumCoeff(db));
    }

    public void set_dynamicParam_dg_gain_ajust_w_value(final int timeslotIdx, final double db)
    {
        bufferMapperSupport.setUnsignedValue("dg_gain_ajust_w_value", timeslotIdx, getGainNumCoeff(db));
    }

    /**
     * Rounds 1024 * 10^(dB/20) half up and clamps it to COEFF_MAX. Examples: 0 dB gives 1024; 6 dB
     * gives 2043.15 + 0.5, truncated to 2043; -20 dB gives 102; anything above about 84.3 dB gives
     * 16777216. Very negative gains round to 0, and NaN becomes 0 through the long cast. A huge
     * gain makes pow infinite and the long cast saturate, which the clamp still caps; casting to
     * long before the clamp keeps the int cast from overflowing.
     */
    private static int getGainNumCoeff(final double gainDecibel)
    {
        return (int) Math.min(COEFF_MAX, (long) (COEFF_GN * Math.pow(10., gainDecibel / 20.) + 0.5));
    }

    /**
     * From here on each override forwards its arguments unchanged to the setter of its chunk; this
     * class does no conversion or check. Settings ids and frame version go to the frame id setter.
     */
    @Override
    public void set_staticParam_settings_id(final short settingsMajorId, final short settingsMinorId)
    {
        chunkFrameIdSetter.set_staticParam_settings_id(settingsMajorId, settingsMinorId);
    }

    @Override
    public void set_staticParam_frame_version(final short frameVersion)
    {
        chunkFrameIdSetter.set_staticParam_frame_version(frameVersion);
    }

    /**
     * The lossless frame layout (frame size, then shot and footer addresses and sizes) goes to the
     * frame size setter, the only one built with the firmware properties.
     */
    @Override
    public void set_staticParam_size_frame_lossless(final int size_frame_lossless)
    {
        chunkFrameSizeSetter.set_staticParam_size_frame_lossless(size_frame_lossless);
    }

    @Override
    public void set_staticParam_addr_shot_lossless(final int addr_shot)
    {
        chunkFrameSizeSetter.set_staticParam_addr_shot_lossless(addr_shot);
    }

    @Override
    public void set_staticParam_size_shot_lossless(final int size_shot)
    {
        chunkFrameSizeSetter.set_staticParam_size_shot_lossless(size_shot);
    }

    @Override
    public void set_staticParam_addr_footer_lossless(final int addr_footer)
    {
        chunkFrameSizeSetter.set_staticParam_addr_footer_lossless(addr_footer);
    }

    @Override
    public void set_staticParam_size_footer_lossless(final int size_footer)
    {
        chunkFrameSizeSetter.set_staticParam_size_footer_lossless(size_footer);
    }

    /**
     * Block selection has its own chunk setter.
     */
    @Override
    public void set_staticParam_fb_lossless_block_select(final boolean tirs)
    {
        chunkBlockSelectSetter.set_staticParam_fb_lossless_block_select(tirs);
    }

    /**
     * Acquisition mode, software timers, coder top count and coder inhibition go to the
     * acquisition trigger setter held as IChunkTriggerSetter.
     */
    @Override
    public void set_staticParam_sq_acq_mode(final Sq_acq_mode mode)
    {
        chunkTriggerSetter.set_staticParam_sq_acq_mode(mode);
    }

    @Override
    public void set_staticParam_c_timer_soft(final int freqtimer)
    {
        chunkTriggerSetter.set_staticParam_c_timer_soft(freqtimer);
    }

    @Override
    public void set_staticParam_c_timer_soft_visualization(final int freqtimer)
    {
        chunkTriggerSetter.set_staticParam_c_timer_soft_visualization(freqtimer);
    }

    @Override
    public void set_staticParam_c_cnt_top_coder(final int nbpascodeur)
    {
        chunkTriggerSetter.set_staticParam_c_cnt_top_coder(nbpascodeur);
    }

    @Override
    public void set_staticParam_codeur_inhib_actif(final boolean enabled)
    {
        chunkTriggerSetter.set_staticParam_codeur_inhib_actif(enabled);
    }

    /**
     * Coder wiring, simulation, in/out mux and rollscan settings all go to the coder setter;
     * numcodeur picks the coder for the per-coder ones.
     */
    @Override
    public void set_staticParam_c_state_coder_quadratureMode(final int numcodeur, final boolean enable)
    {
        chunkCoderSetter.set_staticParam_c_state_coder_quadratureMode(numcodeur, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_inputAB_inversion(final int numcodeur, final boolean enable)
    {
        chunkCoderSetter.set_staticParam_c_state_coder_inputAB_inversion(numcodeur, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_invert(final int numcodeur, final boolean enable)
    {
        chunkCoderSetter.set_staticParam_c_state_coder_invert(numcodeur, enable);
    }

    @Override
    public void set_staticParam_inout_mux(final boolean io1InputMode, final boolean io2InputMode)
    {
        chunkCoderSetter.set_staticParam_inout_mux(io1InputMode, io2InputMode);
    }

    @Override
    public void set_staticParam_rollscan_enable(final boolean enable)
    {
        chunkCoderSetter.set_staticParam_rollscan_enable(enable);
    }

    @Override
    public void set_staticParam_rollscan_press_duration(final int duration)
    {
        chunkCoderSetter.set_staticParam_rollscan_press_duration(duration);
    }

    @Override
    public void set_staticParam_rollscan_en_raz(final int inputCoderUsedForReset)
    {
        chunkCoderSetter.set_staticParam_rollscan_en_raz(inputCoderUsedForReset);
    }

    @Override
    public void set_staticParm_c_mux_coder(final int numcodeur, final boolean simulation)
    {
        chunkCoderSetter.set_staticParm_c_mux_coder(numcodeur, simulation);
    }

    @Override
    public void set_staticParam_c_simu_d(final int numcodeur, final boolean invert)
    {
        chunkCoderSetter.set_staticParam_c_simu_d(numcodeur, invert);
    }

    @Override
    public void set_staticParam_c_simu_v(final int numcodeur, final double freq)
    {
        chunkCoderSetter.set_staticParam_c_simu_v(numcodeur, freq);
    }

    /**
     * Pulse, delay, digitization depth, PRF, sum, voltage, sampling and IIR settings go to the
     * ATFM digitization setter built with paType; the delays that need it pass the sampling
     * frequency on to that setter.
     */
    @Override
    public void set_dynamicParam_pg_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive)
    {
        chunkDigitizationSetter.set_dynamicParam_pg_activ_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_pa(final int timeslotIdx, final int channelIdx, final double delay)
    {
        chunkDigitizationSetter.set_dynamicParam_loisRetardEmission_pa(timeslotIdx, channelIdx, delay);
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_pa(final int numtimeslot, final double pulsewidth_ns)
    {
        chunkDigitizationSetter.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
    }

    @Override
    public void set_dynamicParam_st_reception_start_focus_raw(final int timeslotIdx, final int focus_raw)
    {
        chunkDigitizationSetter.set_dynamicParam_st_reception_start_focus_raw(timeslotIdx, focus_raw);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(final int timeslotIdx, final int channelIdx, final double delay, final double samplingFrequency)
    {
        chunkDigitizationSetter.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelIdx, delay, samplingFrequency);
    }

    /**
     * Returns the raw reception delay that the digitization setter gives for this timeslot and
     * channel, the setter that set_dynamicParam_st_reception_delay_ch feeds.
     */
    @Override
    public int get_dynamicParam_st_reception_delay_ch_raw(final int timeslotIdx, final int channelIdx)
    {
        return chunkDigitizationSetter.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelIdx);
    }

    @Override
    public void set_dynamicParam_sum_active_ch(final int timeslotIdx, final int channelIdx, final boolean isActive)
    {
        chunkDigitizationSetter.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_sq_digit_delay(final int timeslotIdx, final double delay, final double samplingFrequency)
    {
        chunkDigitizationSetter.set_dynamicParam_sq_digit_delay(timeslotIdx, delay, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_pa_pipe_delay(final int numtimeslot, final double time_us, final double samplingFrequency)
    {
        chunkDigitizationSetter.set_dynamicParam_pa_pipe_delay(numtimeslot, time_us, samplingFrequency);
    }

    @Override
    public void set_dynamicParam_sq_digit_depth(final int numtimeslot, final int nbpoints)
    {
        chunkDigitizationSetter.set_dynamicParam_sq_digit_depth(numtimeslot, nbpoints);
    }

    @Override
    public void set_dynamicParam_sq_prf_value(final int timeslotIdx, final double prf)
    {
        chunkDigitizationSetter.set_dynamicParam_sq_prf_value(timeslotIdx, prf);
    }

    @Override
    public void set_dynamicParam_sum_aperture(final int numtimeslot, final int nbvoiesactives)
    {
        chunkDigitizationSetter.set_dynamicParam_sum_aperture(numtimeslot, nbvoiesactives);
    }

    @Override
    public void set_staticParam_sq_time_slot_number(final int nbtimeslots)
    {
        chunkDigitizationSetter.set_staticParam_sq_time_slot_number(nbtimeslots);
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_pa(final int groupIdx, final int voltage)
    {
        chunkDigitizationSetter.set_staticParam_hv_pulse_voltage_pa(groupIdx, voltage);
    }

    @Override
    public void set_staticParam_gl_sampling_pa(final double freq)
    {
        chunkDigitizationSetter.set_staticParam_gl_sampling_pa(freq);
    }

    @Override
    public void set_staticOrDynamicParam_iir_e(final int timeslotIdx, final boolean iirEnabled)
    {
        chunkDigitizationSetter.set_staticOrDynamicParam_iir_e(timeslotIdx, iirEnabled);
    }

    /**
     * PA gain calibration entries go to the PA calibration setter, and
     * count_staticParam_pa_gain_values reports the entry count from that same setter.
     */
    @Override
    public void set_staticParam_pa_gain_value(final int index, final int value)
    {
        chunkCalibrationPASetter.set_staticParam_pa_gain_value(index, value);
    }

    @Override
    public int count_staticParam_pa_gain_values()
    {
        return chunkCalibrationPASetter.count_staticParam_pa_gain_values();
    }

    /**
     * Per-channel transducer gains use two setters: the PA one for cg_gain_channel_ch and the
     * conventional one for cg_gain_channel_conv.
     */
    @Override
    public void set_staticParam_cg_gain_channel_ch(final int numchannel, final double gain)
    {
        chunkTransducerCalibrationPASetter.set_staticParam_cg_gain_channel_ch(numchannel, gain);
    }

    @Override
    public void set_staticParam_cg_gain_channel_conv(final int numchannel, final double gain)
    {
        chunkTransducerCalibrationConvSetter.set_staticParam_cg_gain_channel_conv(numchannel, gain);
    }

    /**
     * The maximum timeslot index of each salvo and the active salvo count go to the salvo info
     * setter.
     */
    @Override
    public void set_staticParam_indice_time_slot_max_rafale(final int id, final int indicetimeslotmaxrale)
    {
        chunkSalvoInfoSetter.set_staticParam_indice_time_slot_max_rafale(id, indicetimeslotmaxrale);
    }

    @Override
    public void set_staticParam_rafales_actives_qty(final int salvoCount)
    {
        chunkSalvoInfoSetter.set_staticParam_rafales_actives_qty(salvoCount);
    }
}
