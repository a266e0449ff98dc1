/*
 * Writes TFM acquisition settings into a firmware parameter buffer through an IBufferMapper, one
 * named entry per call, mostly indexed by timeslot. Most setters hand their int straight to
 * setUnsignedValue, and booleans are stored as 1 or 0. Channel activation goes through the Tools
 * bit-field helper, and the two ftp_opt setters read the current word and change only their own
 * bit. Whether "tofd_e" exists is checked once at construction and cached, so the mapping must
 * already hold its parameters when the setter is built.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

/**
 * Keeps no values of its own: every setter writes through to the shared buffer mapper, so the last
 * write to a given key and timeslot wins.
 */
public class ChunkTFMSetter implements IChunkTFMSetter {
    private final IBufferMapper bufferMapper;
    /**
     * Width used for transmit channel bit fields; receive channel bit fields ignore it and always
     * use PA_64.
     */
    private final Tools.EPAType paType;
    /**
     * Supplies the MUX reception channel count that receive channel indexes are reduced by.
     */
    private final IPlatformProperties platformProperties;
    // "tofd_e" is only written when the FW mapping declares it
    private final boolean hasTofdE;

    public ChunkTFMSetter(final IBufferMapper bufferMapper, final Tools.EPAType paType, final IPlatformProperties platformProperties) {
        this.bufferMapper = bufferMapper;
        this.paType = paType;
        this.platformProperties = platformProperties;
        // Counted once here, so a "tofd_e" entry added to the mapping later is never seen by
        // set_dynamicParam_ftp_tofd_mode.
        this.hasTofdE = bufferMapper.countParam("tofd_e") > 0;
    }

    /**
     * The bit field width is fixed at PA_64 whatever paType holds. With a reception maximum of 64,
     * channel 70 sets bit 70 % 64 = 6, the same bit as channel 6; a negative index stays negative
     * under Java's % operator.
     */
    @Override
    public void set_dynamicParam_ftp_rx_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // Reception channel index is folded onto the MUX reception channel count
        Tools.set_dynamicParam_bitField(this.bufferMapper, Tools.EPAType.PA_64, "ftp_rx_activ_ch", timeslotIdx, channelIdx % this.platformProperties.getCountOfMUXPAChannelReceptionMax(), isActive);
    }

    @Override
    public void set_dynamicParam_ftp_tx_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // Unlike reception, the channel index is used as given, with the configured paType
        // deciding the bit field width.
        Tools.set_dynamicParam_bitField(this.bufferMapper, this.paType, "ftp_tx_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_FTP_Digit_delay(final int timeslotIdx, final double delay, final double samplingFrequency) {
        // Converts the delay to a sample count by multiplying by the sampling frequency, adding
        // 0.5 and truncating, which rounds half up for positive products: 2.5e-6 × 1e6 = 2.5, plus
        // 0.5 gives 3.0, stored as 3. A product too large for an int saturates at
        // Integer.MAX_VALUE in the cast.
        this.bufferMapper.setUnsignedValue("ftp_digit_delay", timeslotIdx, (int) ((delay * samplingFrequency) + 0.5));
    }

    @Override
    public void set_dynamicParam_ftp_nbr_seq(final int timeslotIdx, final int nbseqftp) {
        // The buffer key is "nbr_seq_ftp", in a different word order from the method name.
        this.bufferMapper.setUnsignedValue("nbr_seq_ftp", timeslotIdx, nbseqftp);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a1(final int timeslotIdx, final int pixel_qty_x_a1) {
        // Each pixel quantity setter in this run stores its argument unchanged under the matching
        // key and timeslot, with no range check here.
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a1", timeslotIdx, pixel_qty_x_a1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a1(final int timeslotIdx, final int pixel_qty_z_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a1", timeslotIdx, pixel_qty_z_a1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_a2(final int timeslotIdx, final int pixel_qty_x_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a2", timeslotIdx, pixel_qty_x_a2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_a2(final int timeslotIdx, final int pixel_qty_z_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a2", timeslotIdx, pixel_qty_z_a2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b1(final int timeslotIdx, final int pixel_qty_x_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b1", timeslotIdx, pixel_qty_x_b1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b1(final int timeslotIdx, final int pixel_qty_z_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b1", timeslotIdx, pixel_qty_z_b1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_b2(final int timeslotIdx, final int pixel_qty_x_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b2", timeslotIdx, pixel_qty_x_b2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_b2(final int timeslotIdx, final int pixel_qty_z_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b2", timeslotIdx, pixel_qty_z_b2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a1(final int timeslotIdx, final int pixel_qty_a1) {
        // Single-suffix quantities such as "pixel_qty_a1" are separate keys from the x and z pair
        // of the same group.
        this.bufferMapper.setUnsignedValue("pixel_qty_a1", timeslotIdx, pixel_qty_a1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b1(final int timeslotIdx, final int pixel_qty_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b1", timeslotIdx, pixel_qty_b1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_c1(final int timeslotIdx, final int pixel_qty_x_c1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_c1", timeslotIdx, pixel_qty_x_c1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_c1(final int timeslotIdx, final int pixel_qty_z_c1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_c1", timeslotIdx, pixel_qty_z_c1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_c2(final int timeslotIdx, final int pixel_qty_x_c2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_c2", timeslotIdx, pixel_qty_x_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_c2(final int timeslotIdx, final int pixel_qty_z_c2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_c2", timeslotIdx, pixel_qty_z_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_d1(final int timeslotIdx, final int pixel_qty_x_d1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_d1", timeslotIdx, pixel_qty_x_d1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_d1(final int timeslotIdx, final int pixel_qty_z_d1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_d1", timeslotIdx, pixel_qty_z_d1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_d2(final int timeslotIdx, final int pixel_qty_x_d2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_d2", timeslotIdx, pixel_qty_x_d2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_d2(final int timeslotIdx, final int pixel_qty_z_d2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_d2", timeslotIdx, pixel_qty_z_d2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a2(final int timeslotIdx, final int pixel_qty_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_a2", timeslotIdx, pixel_qty_a2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b2(final int timeslotIdx, final int pixel_qty_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b2", timeslotIdx, pixel_qty_b2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_c2(final int timeslotIdx, final int pixel_qty_c2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_c2", timeslotIdx, pixel_qty_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_d2(final int timeslotIdx, final int pixel_qty_d2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_d2", timeslotIdx, pixel_qty_d2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_ab2(final int timeslotIdx, final int pixel_qty_x_ab2) {
        // The "ab" keys form their own set of entries, independent of the separate "a" and "b"
        // keys.
        this.bufferMapper.setUnsignedValue("pixel_qty_x_ab2", timeslotIdx, pixel_qty_x_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_ab2(final int timeslotIdx, final int pixel_qty_z_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_ab2", timeslotIdx, pixel_qty_z_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab1(final int timeslotIdx, final int pixel_qty_ab1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab1", timeslotIdx, pixel_qty_ab1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab2(final int timeslotIdx, final int pixel_qty_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab2", timeslotIdx, pixel_qty_ab2);
    }

    @Override
    public void set_dynamicParam_ftp_offset_tofe_tab(final int timeslotIdx, final int offsetftptofetab) {
        // The key puts "ftp" after "offset", unlike the method name, so searches by method name
        // will not find it.
        this.bufferMapper.setUnsignedValue("offset_ftp_tofe_tab", timeslotIdx, offsetftptofetab);
    }

    @Override
    public void set_dynamicParam_ftp_offset_tofr_tab(final int timeslotIdx, final int offsetftptofrtab) {
        this.bufferMapper.setUnsignedValue("offset_ftp_tofr_tab", timeslotIdx, offsetftptofrtab);
    }

    @Override
    public void set_dynamicParam_fb_lossless_tfm_select(final int timeslotIdx, final int flags) {
        // The flags are written as one unsigned word; the meaning of individual bits is left to
        // the caller.
        this.bufferMapper.setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, flags);
    }

    @Override
    public void set_staticParam_tfm_img_qty(final int salvoesCount) {
        // Static parameter stored at index 0 only, not once per timeslot.
        this.bufferMapper.setUnsignedValue("tfm_img_qty", 0, salvoesCount);
    }

    // ftp_opt bits: bit 0 = echo dyn, bit 1 = multi salvoes
    @Override
    public void set_dynamicParam_ftp_opt_multiSalvoes(final int timeslotIdx, final boolean enable) {
        // Read-modify-write keeps the echo-dyn bit. Enabling from 1 gives 1 | 2 = 3. Disabling
        // from 3 gives 3 & 0b01 = 1, and also clears any bit above bit 1.
        final int oldvalue = this.bufferMapper.getUnsignedParam("ftp_opt", timeslotIdx);
        if (enable) {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue | 2);
        } else {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue & 0b01);
        }
    }

    @Override
    public void set_dynamicParam_ftp_opt_echoDyn(final int timeslotIdx, final boolean enable) {
        // Mirror of the multi-salvoes setter. Enabling from 2 gives 3, disabling from 3 gives 3 &
        // 0b10 = 2. Because each setter keeps the other bit, the two can be called in either
        // order.
        final int oldvalue = this.bufferMapper.getUnsignedParam("ftp_opt", timeslotIdx);
        if (enable) {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue | 1);
        } else {
            this.bufferMapper.setUnsignedValue("ftp_opt", timeslotIdx, oldvalue & 0b10);
        }
    }

    @Override
    public void set_dynamicParam_ftp_mode(final int timeslotIdx, final boolean enable) {
        // Stored as 1 when enabled and 0 otherwise, the same encoding used by the other boolean
        // setters below.
        this.bufferMapper.setUnsignedValue("ftp_mode", timeslotIdx, enable ? 1 : 0);
    }

    @Override
    public void set_dynamicParam_sq_tfm_seq_tsn(final int timeslotIdx, final int salvoLastTimeslot) {
        // NOTE: this parameter contains the last TS of the related salvoes
        this.bufferMapper.setUnsignedValue("sq_tfm_seq_tsn", timeslotIdx, salvoLastTimeslot);
    }

    @Override
    public void set_dynamicParam_ftp_pci_mode(final int timeslotIdx, final boolean enable) {
        // Written under the key "pci_e", which does not match the method name.
        this.bufferMapper.setUnsignedValue("pci_e", timeslotIdx, enable ? 1 : 0);
    }

    @Override
    public void set_dynamicParam_ftp_tofd_mode(final int timeslotIdx, final boolean enable) {
        // When the mapping has no "tofd_e" entry, the call returns without writing anything and
        // without reporting it.
        if (this.hasTofdE) {
            this.bufferMapper.setUnsignedValue("tofd_e", timeslotIdx, enable ? 1 : 0);
        }
    }

    @Override
    public void set_dynamicParam_ftp_doublebank_mode(final int timeslotIdx, final boolean enable) {
        // Written under the key "db_en".
        this.bufferMapper.setUnsignedValue("db_en", timeslotIdx, enable ? 1 : 0);
    }

    @Override
    public void set_dynamicParam_ftp_image_build(final int timeslotIdx, final boolean build) {
        // Written under the key "tfm_build" as 1 or 0 for the given timeslot.
        this.bufferMapper.setUnsignedValue("tfm_build", timeslotIdx, build ? 1 : 0);
    }

}
