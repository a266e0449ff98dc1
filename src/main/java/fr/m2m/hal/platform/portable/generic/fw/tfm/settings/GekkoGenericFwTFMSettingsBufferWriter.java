/*
 * Writes TFM-specific settings into the HAL binary settings buffer by forwarding each call to one
 * of two helper setters. The constructor builds both helpers over the same IBufferMapperSupport
 * instance it hands to the generic superclass, so every write goes to one shared buffer.
 * Per-timeslot channel activation, digitization delay, pixel quantities, table offsets and mode
 * flags go to chunkTFMSetter. Gain, gain adjustment and the TFM data scale factor go to
 * chunkGainTFMSetter. The c and d pixel quantity setters throw UnsupportedOperationException
 * instead of writing anything.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;

/**
 * Write TFM settings using Gekko FW format mapping to HAL binary format, for all platforms.
 *
 */

public class GekkoGenericFwTFMSettingsBufferWriter extends GekkoGenericFwGenericSettingsBufferWriter implements IGenericFwTFMSettingsBufferWriter {
	
	/**
	 * Protected, so subclasses can reach the same TFM helper that this class delegates to, and it
	 * writes into the same buffer.
	 */
	protected final IChunkTFMSetter chunkTFMSetter;
	/**
	 * Private gain helper, built from the firmware TFM properties rather than from the platform
	 * properties and PA type that the TFM helper receives.
	 */
	private final IChunkGainTFMSetter chunkGainTFMSetter;
	
	/**
	 * The superclass takes the same arguments in a different order (platform properties first).
	 * The bufferMapperSupport reference passed to super is the one both helpers receive.
	 */
	public GekkoGenericFwTFMSettingsBufferWriter(IBufferMapperSupport bufferMapperSupport, IGekkoFwTFMProperties fwProperties, Tools.EPAType paType, IPlatformProperties platformProperties) {
		super(platformProperties, fwProperties, bufferMapperSupport, paType);
		this.chunkTFMSetter = new ChunkTFMSetter(bufferMapperSupport, paType, platformProperties);
		this.chunkGainTFMSetter = new ChunkGainTFMSetter(bufferMapperSupport, fwProperties);
	}

	/**
	 * The timeslot index and channel are passed to the helper unchanged. This class applies no
	 * range check or channel remapping of its own.
	 */
	@Override
	public void set_dynamicParam_ftp_rx_activ_ch(int numtimeslot, int channel,
			boolean value) {
		this.chunkTFMSetter.set_dynamicParam_ftp_rx_activ_ch(numtimeslot, channel, value);
	}

	@Override
	public void set_dynamicParam_ftp_tx_activ_ch(int numtimeslot, int channel,
			boolean value) {
		this.chunkTFMSetter.set_dynamicParam_ftp_tx_activ_ch(numtimeslot, channel, value);
	}

	/**
	 * Both the delay in seconds and the working sampling frequency reach the helper as they are.
	 * This class does no unit conversion before delegating.
	 */
	@Override
	public void set_dynamicParam_FTP_Digit_delay(int numtimeslot, double delayS,
			double workingSamplingFrequencyHz) {
		this.chunkTFMSetter.set_dynamicParam_FTP_Digit_delay(numtimeslot, delayS, workingSamplingFrequencyHz);
		
	}

	@Override
	public void set_dynamicParam_fb_lossless_tfm_select(int numtimeslot,
			int mode) {
		this.chunkTFMSetter.set_dynamicParam_fb_lossless_tfm_select(numtimeslot, mode);
		
	}

	/**
	 * Stores the sequence count for one timeslot. Like the other delegating setters, it adds no
	 * validation here.
	 */
	@Override
	public void set_dynamicParam_ftp_nbr_seq(int numtimeslot, int nbseqftp) {
		this.chunkTFMSetter.set_dynamicParam_ftp_nbr_seq(numtimeslot, nbseqftp);
		
	}

	/**
	 * The x and z pixel quantities for groups a1, a2, b1 and b2 are each forwarded as a separate
	 * call. Setting one axis does not touch the other.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_a1(int numtimeslot,
			int pixel_qty_x_a1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_a1(numtimeslot, pixel_qty_x_a1);
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_a1(int numtimeslot,
			int pixel_qty_z_a1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_a1(numtimeslot, pixel_qty_z_a1);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_a2(int numtimeslot,
			int pixel_qty_x_a2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_a2(numtimeslot, pixel_qty_x_a2);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_a2(int numtimeslot,
			int pixel_qty_z_a2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_a2(numtimeslot, pixel_qty_z_a2);	
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_b1(int numtimeslot,
			int pixel_qty_x_b1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_b1(numtimeslot, pixel_qty_x_b1);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_b1(int numtimeslot,
			int pixel_qty_z_b1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_b1(numtimeslot, pixel_qty_z_b1);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_b2(int numtimeslot,
			int pixel_qty_x_b2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_b2(numtimeslot, pixel_qty_x_b2);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_b2(int numtimeslot,
			int pixel_qty_z_b2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_b2(numtimeslot, pixel_qty_z_b2);
		
	}

	/**
	 * Single-value quantities for a1 and b1 are separate settings from the x/z pairs above.
	 * Callers set them on their own.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_a1(int numtimeslot,
			int pixel_qty_a1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_a1(numtimeslot, pixel_qty_a1);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_b1(int numtimeslot,
			int pixel_qty_b1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_b1(numtimeslot, pixel_qty_b1);
		
	}

	/**
	 * The x/z quantities for groups c1, c2, d1 and d2 are not supported by this writer. Each call
	 * throws UnsupportedOperationException and leaves the buffer untouched, so callers must not
	 * route c or d groups here.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_c1(int numtimeslot,
			int pixel_qty_x_c1) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_c1(int numtimeslot,
			int pixel_qty_z_c1) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_c2(int numtimeslot,
			int pixel_qty_x_c2) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_c2(int numtimeslot,
			int pixel_qty_z_c2) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_d1(int numtimeslot,
			int pixel_qty_x_d1) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_d1(int numtimeslot,
			int pixel_qty_z_d1) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_d2(int numtimeslot,
			int pixel_qty_x_d2) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_d2(int numtimeslot,
			int pixel_qty_z_d2) {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * Unlike c2 and d2 below, the a2 and b2 single values are delegated and written.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_a2(int numtimeslot,
			int pixel_qty_a2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_a2(numtimeslot, pixel_qty_a2);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_b2(int numtimeslot,
			int pixel_qty_b2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_b2(numtimeslot, pixel_qty_b2);
		
	}

	/**
	 * Like the c/d x/z setters, the c2 and d2 single values always throw.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_c2(int numtimeslot,
			int pixel_qty_c2) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_d2(int numtimeslot,
			int pixel_qty_d2) {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * The combined ab quantities are forwarded the same way as the per-group ones.
	 */
	@Override
	public void set_dynamicParam_ftp_pixel_qty_x_ab2(int numtimeslot,
			int pixel_qty_x_ab2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_ab2(numtimeslot, pixel_qty_x_ab2);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_z_ab2(int numtimeslot,
			int pixel_qty_z_ab2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_ab2(numtimeslot, pixel_qty_z_ab2);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_ab1(int numtimeslot,
			int pixel_qty_ab1) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_ab1(numtimeslot, pixel_qty_ab1);
		
	}

	@Override
	public void set_dynamicParam_ftp_pixel_qty_ab2(int numtimeslot,
			int pixel_qty_ab2) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_ab2(numtimeslot, pixel_qty_ab2);
		
	}

	/**
	 * The transmit and receive table offsets are written per timeslot as plain integers.
	 */
	@Override
	public void set_dynamicParam_ftp_offset_tofe_tab(int numtimeslot,
			int offsetftptofetab) {
		this.chunkTFMSetter.set_dynamicParam_ftp_offset_tofe_tab(numtimeslot, offsetftptofetab);
		
	}

	@Override
	public void set_dynamicParam_ftp_offset_tofr_tab(int numtimeslot,
			int offsetftptofrtab) {
		this.chunkTFMSetter.set_dynamicParam_ftp_offset_tofr_tab(numtimeslot, offsetftptofrtab);
		
	}

	/**
	 * From here on, the flag setters name their index timeslotIdxGlobal. It is still forwarded
	 * unchanged to the same helper.
	 */
	@Override
	public void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdxGlobal,
			boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_opt_multiSalvoes(timeslotIdxGlobal, enabled);
		
	}

	@Override
	public void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdxGlobal, boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_opt_echoDyn(timeslotIdxGlobal, enabled);
		
	}

	@Override
	public void set_dynamicParam_ftp_mode(int timeslotIdxGlobal, boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_mode(timeslotIdxGlobal, enabled);
		
	}

	@Override
	public void set_dynamicParam_ftp_tofd_mode(int timeslotIdxGlobal,
			boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_tofd_mode(timeslotIdxGlobal, enabled);
		
	}

	@Override
	public void set_dynamicParam_ftp_doublebank_mode(int timeslotIdxGlobal,
			boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_doublebank_mode(timeslotIdxGlobal, enabled);
		
	}

	/**
	 * The boolean named live is passed as the enabled value of the image build setting.
	 */
	@Override
	public void set_dynamicParam_ftp_image_build(int timeslotIdxGlobal, boolean live) {
		this.chunkTFMSetter.set_dynamicParam_ftp_image_build(timeslotIdxGlobal, live);
		
	}

	/**
	 * Writes, for one global timeslot, the timeslot count value the caller supplies.
	 */
	@Override
	public void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdxGlobal,
			int timeslotGlobalNumberCount) {
		this.chunkTFMSetter.set_dynamicParam_sq_tfm_seq_tsn(timeslotIdxGlobal, timeslotGlobalNumberCount);
		
	}

	/**
	 * A static parameter: it takes only the group count, with no timeslot index, so it sets one
	 * value for the whole configuration.
	 */
	@Override
	public void set_staticParam_tfm_img_qty(int groupCount) {
		this.chunkTFMSetter.set_staticParam_tfm_img_qty(groupCount);;
		
	}

	@Override
	public void set_dynamicParam_ftp_pci_mode(int timeslotIdxGlobal,
			boolean enabled) {
		this.chunkTFMSetter.set_dynamicParam_ftp_pci_mode(timeslotIdxGlobal, enabled);
		
	}

	/**
	 * Both the low-pass filter gain and the digital gain in dB go to the gain helper in a single
	 * call, along with the phased array and TOFD mode flags.
	 */
	@Override
	public void set_dynamicParam_gain(boolean isPhasedArrayMode,
			boolean isTOFD, int numtimeslot, double lpfGain_dB,
			double digitalGain_dB) {
		this.chunkGainTFMSetter.set_dynamicParam_gain(isPhasedArrayMode, isTOFD, numtimeslot, lpfGain_dB, digitalGain_dB);
	}

	/**
	 * Declared final, so subclasses such as the mux writer cannot change how calibration gain
	 * adjustments are written.
	 */
	@Override
	public final void set_dynamicParam_dg_gain_ajust_value(boolean isPhasedArrayMode,
			int calibrationIdx, double value_dB) {
		this.chunkGainTFMSetter.set_dynamicParam_dg_gain_ajust_value(isPhasedArrayMode, calibrationIdx, value_dB);
	}

	/**
	 * Unlike the other setters, the scale factor goes to the gain helper, not the TFM helper.
	 */
	@Override
	public void set_dynamicParam_tfm_data_scale_factor(int timeslotIdx,
			double factor) {
		this.chunkGainTFMSetter.set_dynamicParam_tfm_data_scale_factor(timeslotIdx, factor);
	}




}
