/*
 * Writes the TFM part of the firmware settings. Most setters take a timeslot settings index as
 * their first argument, and the TFM generator passes settings indexes that run on across salvoes,
 * not each salvo's own timeslot numbers. The pixel-count setters follow the zones of the image
 * area, and the offset setters place each timeslot's emission and reception tables in the separate
 * TOF block.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * TFM settings of a timeslot: emission and reception channels, digitization delay, pixel counts of
 * the image zones, time-of-flight table offsets and TFM modes.
 */
public interface IChunkTFMSetter
{
    /**
     * The generator passes the reception index after it is mapped through the reception
     * transducer's channel mapping.
     */
    void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);
    /**
     * The generator passes either an emitting channel or, when emission and reception TOF differ,
     * the timeslot's emission TOF grid index.
     */
    void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);
    void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay, double samplingFrequency);
    /**
     * Receives the timeslot count of the salvo that owns the timeslot.
     */
    void set_dynamicParam_ftp_nbr_seq(int timeslotIdx, int nbseqftp);
    void set_dynamicParam_ftp_pixel_qty_x_a1(int timeslotIdx, int pixel_qty_x_a1);
    void set_dynamicParam_ftp_pixel_qty_z_a1(int timeslotIdx, int pixel_qty_z_a1);
    void set_dynamicParam_ftp_pixel_qty_x_a2(int timeslotIdx, int pixel_qty_x_a2);
    void set_dynamicParam_ftp_pixel_qty_z_a2(int timeslotIdx, int pixel_qty_z_a2);
    void set_dynamicParam_ftp_pixel_qty_x_b1(int timeslotIdx, int pixel_qty_x_b1);
    void set_dynamicParam_ftp_pixel_qty_z_b1(int timeslotIdx, int pixel_qty_z_b1);
    void set_dynamicParam_ftp_pixel_qty_x_b2(int timeslotIdx, int pixel_qty_x_b2);
    void set_dynamicParam_ftp_pixel_qty_z_b2(int timeslotIdx, int pixel_qty_z_b2);
    void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int pixel_qty_a1);
    void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int pixel_qty_b1);
    void set_dynamicParam_ftp_pixel_qty_x_c1(int timeslotIdx, int pixel_qty_x_c1);
    void set_dynamicParam_ftp_pixel_qty_z_c1(int timeslotIdx, int pixel_qty_z_c1);
    void set_dynamicParam_ftp_pixel_qty_x_c2(int timeslotIdx, int pixel_qty_x_c2);
    void set_dynamicParam_ftp_pixel_qty_z_c2(int timeslotIdx, int pixel_qty_z_c2);
    void set_dynamicParam_ftp_pixel_qty_x_d1(int timeslotIdx, int pixel_qty_x_d1);
    void set_dynamicParam_ftp_pixel_qty_z_d1(int timeslotIdx, int pixel_qty_z_d1);
    void set_dynamicParam_ftp_pixel_qty_x_d2(int timeslotIdx, int pixel_qty_x_d2);
    void set_dynamicParam_ftp_pixel_qty_z_d2(int timeslotIdx, int pixel_qty_z_d2);
    void set_dynamicParam_ftp_pixel_qty_a2(int timeslotIdx, int pixel_qty_a2);
    void set_dynamicParam_ftp_pixel_qty_b2(int timeslotIdx, int pixel_qty_b2);
    void set_dynamicParam_ftp_pixel_qty_c2(int timeslotIdx, int pixel_qty_c2);
    void set_dynamicParam_ftp_pixel_qty_d2(int timeslotIdx, int pixel_qty_d2);
    void set_dynamicParam_ftp_pixel_qty_x_ab2(int timeslotIdx, int pixel_qty_x_ab2);
    void set_dynamicParam_ftp_pixel_qty_z_ab2(int timeslotIdx, int pixel_qty_z_ab2);
    void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int pixel_qty_ab1);
    void set_dynamicParam_ftp_pixel_qty_ab2(int timeslotIdx, int pixel_qty_ab2);
    /**
     * Byte offset counted from the TOF block's base offset; the tofr offset equals it when
     * emission and reception share one table.
     */
    void set_dynamicParam_ftp_offset_tofe_tab(int timeslotIdx, int offsetftptofetab);
    void set_dynamicParam_ftp_offset_tofr_tab(int timeslotIdx, int offsetftptofrtab);
    /**
     * The flags are bit 0 for pixel data and bit 1 for FMC.
     */
    void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int flags);
    /**
     * Receives the count of enabled TFM salvoes.
     */
    void set_staticParam_tfm_img_qty(int salvoesCount);
    /**
     * Enabled when more than one TFM salvo is enabled.
     */
    void set_dynamicParam_ftp_opt_multiSalvoes(int timeslotIdx, boolean enable);
    void set_dynamicParam_ftp_opt_echoDyn(int timeslotIdx, boolean enable);
    void set_dynamicParam_ftp_mode(int timeslotIdx, boolean enable);
    /**
     * Receives the settings index of the last timeslot of the owning salvo, the same value for
     * every timeslot of that salvo.
     */
    void set_dynamicParam_sq_tfm_seq_tsn(int timeslotIdx, int salvoLastTimeslot);
    void set_dynamicParam_ftp_pci_mode(int timeslotIdx, boolean enable);
    void set_dynamicParam_ftp_tofd_mode(int timeslotIdx, boolean enable);
    void set_dynamicParam_ftp_doublebank_mode(int timeslotIdx, boolean enable);
    void set_dynamicParam_ftp_image_build(int timeslotIdx, boolean build);
}
