/*
 * Writes Mantis-specific settings into the firmware buffer and enforces a 16-entry receive mux.
 * Each timeslot marks its active receive channels in a 64-bit map, split into two 32-bit
 * parameters. Channels whose indices are equal modulo 16 share a mux entry, and using two of them
 * in the same timeslot is rejected. Summation flags and reception delays are folded onto the 16
 * entries. resetMuxConstraint must run first, because it allocates the per-timeslot tracking
 * arrays.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

public class MantisFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter {

    /**
     * Width of the receive mux. Channel numbers are folded onto 0..15 with % 16.
     */
    private final int RECEPTION_APERTURE_MAX = 16;
    private final int pg_mux_ch_lsb_sizeInBit;
    private final int pg_mux_ch_msb_sizeInBit;
    /**
     * Per-timeslot bitmask of mux entries that have been marked active since the last reset.
     */
    private int[] sum_active_ch;
    /**
     * Per-timeslot positive delay already claimed for each mux entry since the last reset.
     */
    private double[][] st_reception_delay_ch;

    public MantisFwStandardSettingsBufferWriter(IPlatformProperties platformProperties,
        IGekkoGenericFwGenericProperties fwProperties,
        IBufferMapperSupport bufferMapperSupport) {
        super(platformProperties, fwProperties, bufferMapperSupport, Tools.EPAType.PA_64);

        pg_mux_ch_lsb_sizeInBit = bufferMapperSupport.getParamSizeInBit("pg_mux_ch_lsb");
        pg_mux_ch_msb_sizeInBit = bufferMapperSupport.getParamSizeInBit("pg_mux_ch_msb");
        // Each half must be 32 bits wide so that 1 << bit fits an int and the channel-to-half
        // split below holds.
        if ((pg_mux_ch_lsb_sizeInBit != 32) || (pg_mux_ch_msb_sizeInBit != 32)) {
            throw new HALInternalException("pg_mux_ch lsb and msb must be stored on 32 bits each !");
        }
    }

    /**
     * The timeslot indices used later must be below countOfTotalTimeslots.
     */
    public void resetMuxConstraint(int countOfTotalTimeslots) {
        sum_active_ch = new int[countOfTotalTimeslots];
        st_reception_delay_ch = new double[countOfTotalTimeslots][RECEPTION_APERTURE_MAX];
    }

    public void set_staticParam_conv_er_switch(boolean enable) {
        // The value written is inverted: enable=true stores false.
        getBufferMapperSupport().setBoolean("conv_er_switch", 0, !enable);
    }

    private void set_dynamicParam_pg_mux_ch(int timeslotIdx, int channelIdx, boolean isActive) {

        //Reception_logical_channel ==> Board_real_channel

        boolean setLSB;
        // Channels 0..31 go to the LSB word and 32..63 to the MSB word. For example, channel 40
        // becomes MSB bit 8, and channel 64 becomes 32, which throws.
        if (channelIdx < pg_mux_ch_lsb_sizeInBit) {
            setLSB = true;
        } else {
            setLSB = false;
            channelIdx -= pg_mux_ch_lsb_sizeInBit;
            if (channelIdx >= pg_mux_ch_msb_sizeInBit) {
                throw new HALInvalidValueException("pg_mux_ch.channelIdx", channelIdx);
            }
        }

        // Both words are read so that the full 64-channel map can be checked with the changed word
        // in place.
        int lsb = getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
        int msb = getBufferMapperSupport().getSignedParam("pg_mux_ch_msb", timeslotIdx);
        int currentVal = setLSB ? lsb : msb;

        if (isActive) {
            currentVal |= (1 << channelIdx);
        } else {
            currentVal &= ~(1 << channelIdx);
        }

        // The check runs before the write, so a rejected map is never stored.
        checkMuxConfiguration(setLSB ? currentVal : lsb, setLSB ? msb : currentVal);
        getBufferMapperSupport ().setSignedValue(setLSB ? "pg_mux_ch_lsb" : "pg_mux_ch_msb", timeslotIdx, currentVal);
    }

    /**
     * Splits the 64-bit map into four 16-bit groups and requires no bit position to be set in two
     * groups. For example, channels 3 and 19 set bit 3 in both mux1 and mux2, which throws.
     */
    private void checkMuxConfiguration(int lsb, int msb) {

        int mux1 = lsb & 0xFFFF;
        // The shift is arithmetic, so the & 0xFFFF drops the sign-extended bits.
        int mux2 = (lsb & ~0x0000FFFF) >> 16 & 0xFFFF;
        int mux3 = msb & 0xFFFF;
        int mux4= (msb & ~0x0000FFFF) >> 16 & 0xFFFF;

        if (((mux1 & mux2) != 0) ||
            ((mux1 & mux3) != 0) ||
            ((mux1 & mux4) != 0) ||
            ((mux2 & mux3) != 0) ||
            ((mux2 & mux4) != 0) ||
            ((mux3 & mux4) != 0)) {

            throw new HALInvalidMuxValueException(String.format("Mux configuration invalid! (MSB=0x%08x LSB=0x%08x)",msb,lsb));
        }
    }

    @Override
    public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
        // The mask only accumulates. A call with isActive=false does not clear a bit set earlier
        // in the timeslot, so the base receives the mux entry's accumulated state.
        int flag = 1 << (channelIdx % RECEPTION_APERTURE_MAX);
        if (isActive) {
            sum_active_ch[timeslotIdx] |= flag;
        }
        super.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx % RECEPTION_APERTURE_MAX, (sum_active_ch[timeslotIdx] & flag) != 0);

        // The unfolded channel index then goes to the 64-bit mux map, which is where cross-group
        // conflicts are caught.
        set_dynamicParam_pg_mux_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx) {
        int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;
        return super.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelModuloApertureIdx);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency) {
        int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;
        // A positive delay claims its mux entry. For example, channel 5 at 2.0 followed by channel
        // 21 at 3.0 throws, while channel 21 at 0.0 is accepted.
        if (delay > 0.0) {
            if (st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] > 0.0) {
                throw new HALSettingsGeneratorDataInvalidException("Reception delay laws does not respect mux constraints.");
            }
            st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] = delay;
        }
        // The stored value is written, not the argument, so a non-positive delay leaves the
        // entry's earlier delay in effect.
        super.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelModuloApertureIdx, st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx], samplingFrequency);
    }

    public void set_staticParam_pg_rx_override(boolean overrideEnabled) {
        getBufferMapperSupport().setBoolean("pg_rx_override", 0, overrideEnabled);
    }
}
