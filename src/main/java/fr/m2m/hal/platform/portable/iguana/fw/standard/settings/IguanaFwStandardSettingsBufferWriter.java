/*
 * Writes per-timeslot channel parameters into the settings buffer for a 128-channel PA whose
 * reception path has 64 channels. Channel indices 0 to 127 are reduced modulo 64 before the
 * summation-active and reception-delay values reach the generic writer. The mux words record the
 * full 128-channel selection in four 32-bit words per timeslot. Two per-timeslot arrays remember
 * which reduced channels are already active or already have a delay. resetMuxConstraint must run
 * first to create them, and its count bounds the valid timeslot indices.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard.settings;

import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.setters.implementations.IguanaFwStandardChunkDigitizationPASetter;

/**
 * <b>IguanaFwStandardSettingsBufferWriter</b> write settings in the binary buffer.
 */
public class IguanaFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter {
    
    /**
     * This value is the modulo applied to channel indices and also the bit width of each long mask
     * in sum_active_ch.
     */
    private final int RECEPTION_APERTURE_MAX = 64;
    /**
     * Holds one mask per timeslot, where bit n is set once any channel with index mod 64 equal to
     * n has been activated. Bits are only ever set, and a new mask is created only by
     * resetMuxConstraint.
     */
    private long[] sum_active_ch;
    /**
     * Holds, per timeslot and reduced channel, the positive delay recorded so far. A value of 0
     * means that no delay has been set yet.
     */
    private double[][] st_reception_delay_ch;

    public IguanaFwStandardSettingsBufferWriter(final IPlatformProperties platformProperties,
                                            final IGekkoGenericFwGenericProperties fwProperties,
                                            final IBufferMapperSupport bufferMapperSupport) {
        super(platformProperties, fwProperties, bufferMapperSupport, Tools.EPAType.PA_128);
    }

    @Override
    protected IChunkDigitizationPASetter createChunkDigitizationPASetter(final IPlatformProperties platformProperties,
            final IBufferMapperSupport bufferMapperSupport, final Tools.EPAType paType) {
        return new IguanaFwStandardChunkDigitizationPASetter(platformProperties, bufferMapperSupport, paType);
    }

    public void resetMuxConstraint(final int countOfTotalTimeslots) {
        // Replaces both arrays and discards all accumulated masks and delays. Before the first
        // call both arrays are null, so the overridden setters would throw NullPointerException.
        sum_active_ch = new long[countOfTotalTimeslots];
        st_reception_delay_ch = new double[countOfTotalTimeslots][RECEPTION_APERTURE_MAX];
    }

    private static int setBit(final int bitField, final int bitPosition, final boolean bitValue) {
        if(bitValue) {
            return (bitField | (1 << bitPosition));
        } else {
            return (bitField & ~(1 << bitPosition));
        }
    }

    private void set_dynamicParam_pg_mux_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // All four words are read even though only one changes, because checkMuxConfiguration
        // needs the whole 128-channel selection of the timeslot.
        int lsb1to64 = getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
        int msb1to64 = getBufferMapperSupport().getSignedParam("pg_mux_ch_msb", timeslotIdx);
        int lsb65to128 = getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb1", timeslotIdx);
        int msb65to128 = getBufferMapperSupport().getSignedParam("pg_mux_ch_msb1", timeslotIdx);
        final String param;
        final int currentValue;
        // Each 32-channel range maps to its own word with a local bit offset. For example, channel
        // 70 falls in pg_mux_ch_lsb1 at bit 70-64=6.
        if(channelIdx < 32) {
            param = "pg_mux_ch_lsb";
            lsb1to64 = setBit(lsb1to64, channelIdx, isActive);
            currentValue = lsb1to64;
        } else if(channelIdx < 64) {
            param = "pg_mux_ch_msb";
            msb1to64 = setBit(msb1to64, channelIdx-32, isActive);
            currentValue = msb1to64;
        } else if(channelIdx < 96) {
            param = "pg_mux_ch_lsb1";
            lsb65to128 = setBit(lsb65to128, channelIdx-64, isActive);
            currentValue = lsb65to128;
        } else if(channelIdx < 128) {
            param = "pg_mux_ch_msb1";
            msb65to128 = setBit(msb65to128, channelIdx-96, isActive);
            currentValue = msb65to128;
        } else {
            throw new HALInvalidValueException("pg_mux_ch.channelIdx", channelIdx);
        }
        /* check mux configuration validity for this specific timeslot */
        checkMuxConfiguration(lsb1to64, msb1to64, lsb65to128, msb65to128);
        getBufferMapperSupport().setSignedValue(param, timeslotIdx, currentValue);
    }

    private void checkMuxConfiguration(final int lsb1to64, final int msb1to64,
            final int lsb65to128, final int msb65to128) {
        // Bits at the same position in the 1to64 and 65to128 words are channels 64 apart and share
        // one reception channel. For example, channels 5 and 69 set bit 5 in both lsb words, so
        // this throws.
        if((lsb1to64 & lsb65to128) != 0 || (msb1to64 & msb65to128) != 0) {
            throw new HALInvalidMuxValueException(String.format("Mux configuration invalid! (1to64 MSB=0x%08x LSB=0x%08x ; 65to128 MSB=0x%08x LSB=0x%08x)", msb1to64, lsb1to64, msb65to128, lsb65to128));
        }
    }

    @Override
    public void set_dynamicParam_sum_active_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // For channel 70 the flag is 1L<<6. A long is required because the bit position can reach
        // 63.
        final long flag = 1L << (channelIdx % RECEPTION_APERTURE_MAX);
        if(isActive) {
            sum_active_ch[timeslotIdx] = sum_active_ch[timeslotIdx] | flag;
        }
        // The base writer receives the accumulated mask bit rather than isActive. Deactivating a
        // channel therefore leaves its reduced channel active if any channel sharing that index
        // was activated earlier in the timeslot.
        super.set_dynamicParam_sum_active_ch(timeslotIdx, (channelIdx % RECEPTION_APERTURE_MAX), (sum_active_ch[timeslotIdx] & flag) != 0);

        set_dynamicParam_pg_mux_ch(timeslotIdx, channelIdx, isActive);
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(final int timeslotIdx, final int channelIdx, final double delay, final double samplingFrequency) {
        final int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;
        // A delay of zero or less is not recorded, but the base writer is still called below with
        // whatever value is stored for that reduced channel.
        if(delay > 0) {
            // A second positive delay on the same reduced channel within one timeslot breaks the
            // mux constraint. For example, channels 3 and 67 both with delays above 0 are
            // rejected.
            if( st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] > 0 ) {
                throw new HALSettingsGeneratorDataInvalidException("Reception delay laws does not respect mux constraints.");
            }
            st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] = delay;
        }
        // Passing the stored delay means a later zero-delay call for a sibling channel rewrites
        // the earlier positive delay instead of clearing it.
        super.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelModuloApertureIdx, st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx], samplingFrequency);
    }
    
    @Override
    public int get_dynamicParam_st_reception_delay_ch_raw(final int timeslotIdx, final int channelIdx) {
        // The index is reduced the same way as in the setter, so reading channel 67 returns what
        // was written for reduced channel 3.
        final int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;
        return super.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelModuloApertureIdx);
    }

    public void set_dynamicParam_pg_rx_override(final int timeslotIdx, final boolean overrideEnabled) {
        // Sets a per-timeslot boolean directly in the buffer, without any of the reduced-channel
        // bookkeeping used by the setters above.
        getBufferMapperSupport().setBoolean("pg_rx_override", timeslotIdx, overrideEnabled);
    }
}
