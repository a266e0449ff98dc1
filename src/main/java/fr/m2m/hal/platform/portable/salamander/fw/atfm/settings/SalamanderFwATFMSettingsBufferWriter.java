/*
 * Writes per-timeslot channel activation for a 128-channel PA setup into a firmware settings
 * buffer, on top of the generic ATFM writer. Each call to set_dynamicParam_sum_active_ch folds the
 * channel onto a 64-wide aperture, ORs it into a per-timeslot mask and passes the folded flag to
 * the parent. It then sets the unfolded channel's bit in one of four 32-bit mux words.
 * resetMuxConstraint must run first for each configuration, since it allocates the mask array that
 * the setter indexes by timeslot.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm.settings;

import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

public class SalamanderFwATFMSettingsBufferWriter extends GekkoGenericFwATFMSettingsBufferWriter {
	/*
	 * Ne pas changer ! la gestion du multiplexage en FW insiste la dessus, les 128 aller sont sur deux registres en RAM de 64
	 */
	private final int RECEPTION_APERTURE_MAX = 64;

	/**
	 * One 64-bit mask per timeslot of folded channels marked active; bits are only ever set, never
	 * cleared, until resetMuxConstraint replaces the array.
	 */
	private long[] sum_active_ch;

	public SalamanderFwATFMSettingsBufferWriter(IPlatformProperties platformProperties, IGenericFwATFMProperties gekkoFWATFMProperties,
			IBufferMapperSupport softwareBufferMapperSupport) {
		super(platformProperties, gekkoFWATFMProperties, softwareBufferMapperSupport, Tools.EPAType.PA_128);
	}

	public void resetMuxConstraint(int countOfTotalTimeslots) {
		sum_active_ch = new long[countOfTotalTimeslots];
	}

	private static int setBit(int bitField, int bitPosition, boolean bitValue) {
		if (bitValue) {
			return bitField | (1 << bitPosition);
		}
		return bitField & ~(1 << bitPosition);
	}

	/**
	 * Reads all four mux words of the timeslot, changes one bit, validates all four and writes
	 * back only the changed word, so a rejected change leaves the buffer untouched. Channel 70,
	 * for instance, lands in pg_mux_ch_lsb1 at bit 6.
	 */
	private void set_dynamicParam_pg_mux_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		int lsb1to64 = getBufferMapper().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
		int msb1to64 = getBufferMapper().getSignedParam("pg_mux_ch_msb", timeslotIdx);
		int lsb65to128 = getBufferMapper().getSignedParam("pg_mux_ch_lsb1", timeslotIdx);
		int msb65to128 = getBufferMapper().getSignedParam("pg_mux_ch_msb1", timeslotIdx);

		String param;
		int currentValue;
		if (channelIdx < 32) {
			param = "pg_mux_ch_lsb";
			currentValue = lsb1to64 = setBit(lsb1to64, channelIdx, isActive);
		} else if (channelIdx < 64) {
			param = "pg_mux_ch_msb";
			currentValue = msb1to64 = setBit(msb1to64, channelIdx - 32, isActive);
		} else if (channelIdx < 96) {
			param = "pg_mux_ch_lsb1";
			currentValue = lsb65to128 = setBit(lsb65to128, channelIdx - 64, isActive);
		} else if (channelIdx < 128) {
			param = "pg_mux_ch_msb1";
			currentValue = msb65to128 = setBit(msb65to128, channelIdx - 96, isActive);
		} else {
			throw new HALInvalidValueException("pg_mux_ch.channelIdx", channelIdx);
		}

		checkMuxConfiguration(lsb1to64, msb1to64, lsb65to128, msb65to128);

		getBufferMapper().setSignedValue(param, timeslotIdx, currentValue);
	}

	/**
	 * A timeslot may not select the same position in both banks: channels 5 and 69 both map to bit
	 * 5 of an lsb word and are rejected.
	 */
	private void checkMuxConfiguration(int lsb1to64, int msb1to64, int lsb65to128, int msb65to128) {
		if ((lsb1to64 & lsb65to128) != 0 || (msb1to64 & msb65to128) != 0) {
			throw new HALInvalidMuxValueException(String.format(
					"Mux configuration invalid! (1to64 MSB=0x%08x LSB=0x%08x ; 65to128 MSB=0x%08x LSB=0x%08x)", msb1to64,
					lsb1to64, msb65to128, lsb65to128));
		}
	}

	@Override
	public void set_dynamicParam_sum_active_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		// Channel 69 gives flag 1L << 5, the same bit as channel 5; an inactive call keeps the bit
		// set if an earlier call activated it, so the parent still sees true.
		long flag = 1L << (channelIdx % RECEPTION_APERTURE_MAX);
		if (isActive) {
			sum_active_ch[timeslotIdx] = sum_active_ch[timeslotIdx] | flag;
		}
		super.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx % RECEPTION_APERTURE_MAX, (sum_active_ch[timeslotIdx] & flag) != 0);

		set_dynamicParam_pg_mux_ch(timeslotIdx, channelIdx, isActive);
	}

}
