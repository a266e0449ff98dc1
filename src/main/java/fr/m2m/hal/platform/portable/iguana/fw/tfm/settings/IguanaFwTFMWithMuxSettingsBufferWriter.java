/*
 * Specialises the generic multiplexed buffer writer for this platform. The three combined
 * pixel-quantity setters (a1, b1, ab1) are refused with UnsupportedOperationException. The C and D
 * area setters for x, z and pixel totals are forwarded to chunkTFMSetter. Each RX channel
 * activation also drives the matching MUX channel activation.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsBufferWriter;

public class IguanaFwTFMWithMuxSettingsBufferWriter extends GenericFwTFMWithMuxSettingsBufferWriter {
    public IguanaFwTFMWithMuxSettingsBufferWriter(IBufferMapperSupport bufferMapperSupport, IGekkoFwTFMProperties properties, int countOfMUXPAChannelReceptionMax, int countOfPAChannelMax, IPlatformProperties platformProperties) {
        super(bufferMapperSupport, properties, countOfMUXPAChannelReceptionMax, countOfPAChannelMax, platformProperties);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_a1(int timeslotIdx, int pixel_qty_a1){
        // The generator writes the per-axis x and z values instead, so any caller of these
        // combined setters fails immediately.
        throw new UnsupportedOperationException();
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_b1(int timeslotIdx, int pixel_qty_b1){
        throw new UnsupportedOperationException();
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_ab1(int timeslotIdx, int pixel_qty_ab1){
        throw new UnsupportedOperationException();
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_c1(int numtimeslot, int pixel_qty_x_c1){
        // The C and D setters write straight through the inherited chunkTFMSetter, the same way
        // the generator's per-timeslot loop feeds areas A and B.
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_c1(numtimeslot, pixel_qty_x_c1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_c1(int numtimeslot, int pixel_qty_z_c1){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_c1(numtimeslot, pixel_qty_z_c1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_c2(int numtimeslot, int pixel_qty_x_c2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_c2(numtimeslot, pixel_qty_x_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_c2(int numtimeslot, int pixel_qty_z_c2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_c2(numtimeslot, pixel_qty_z_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_d1(int numtimeslot, int pixel_qty_x_d1){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_d1(numtimeslot, pixel_qty_x_d1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_d1(int numtimeslot, int pixel_qty_z_d1){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_d1(numtimeslot, pixel_qty_z_d1);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_x_d2(int numtimeslot, int pixel_qty_x_d2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_x_d2(numtimeslot, pixel_qty_x_d2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_z_d2(int numtimeslot, int pixel_qty_z_d2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_z_d2(numtimeslot, pixel_qty_z_d2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_c2(int numtimeslot, int pixel_qty_c2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_c2(numtimeslot, pixel_qty_c2);
    }

    @Override
    public void set_dynamicParam_ftp_pixel_qty_d2(int numtimeslot, int pixel_qty_d2){
        chunkTFMSetter.set_dynamicParam_ftp_pixel_qty_d2(numtimeslot, pixel_qty_d2);
    }

    // The MUX channel follows the RX channel activation
    @Override
    public void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        super.set_dynamicParam_ftp_rx_activ_ch(timeslotIdx, channelIdx, isActive);
        // This is reached from every RX activation, including the mapped channels written in
        // double bank mode. The MUX write follows the generic RX write and uses the same timeslot
        // and channel index.
        set_dynamicParam_ftp_mux_activ_ch(timeslotIdx, channelIdx, isActive);
    }

}
