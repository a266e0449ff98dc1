/*
 * Writes standard-mode firmware settings for a 128-channel PA setup whose reception side holds 64
 * channels, folding channel indexes modulo 64 before they reach the parent writer. Activation
 * works as in the ATFM writer: a folded per-timeslot mask feeds sum_active_ch while the unfolded
 * channel sets one bit of four 32-bit mux words. Reception delays are folded too, and each folded
 * slot in a timeslot accepts a single positive delay. resetMuxConstraint must run before any
 * channel or delay setter, since it allocates both per-timeslot arrays.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsBufferWriter;

public class SalamanderFwStandardSettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter {
	/*
	 * Ne pas changer ! la gestion du multiplexage en FW insiste la dessus, les 128 aller sont sur deux registres en RAM de 64
	 */
	private final int RECEPTION_APERTURE_MAX = 64;

	private long[] sum_active_ch;
	/**
	 * Delay recorded per timeslot and folded channel; a positive entry marks the slot as taken
	 * until the next reset.
	 */
	private double[][] st_reception_delay_ch;

	public SalamanderFwStandardSettingsBufferWriter(IPlatformProperties platformProperties, IGekkoGenericFwGenericProperties fwProperties,
			IBufferMapperSupport bufferMapperSupport) {
		super(platformProperties, fwProperties, bufferMapperSupport, Tools.EPAType.PA_128);
	}

	public void resetMuxConstraint(int countOfTotalTimeslots) {
		sum_active_ch = new long[countOfTotalTimeslots];
		st_reception_delay_ch = new double[countOfTotalTimeslots][RECEPTION_APERTURE_MAX];
	}

	private static int setBit(int bitField, int bitPosition, boolean bitValue) {
		if (bitValue) {
			return bitField | (1 << bitPosition);
		}
		return bitField & ~(1 << bitPosition);
	}

	/**
	 * Only the modified word is written, and only after the four words pass checkMuxConfiguration;
	 * channel 100 lands in pg_mux_ch_msb1 at bit 4.
	 */
	private void set_dynamicParam_pg_mux_ch(int timeslotIdx, int channelIdx, boolean isActive) {
		int lsb1to64 = getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb", timeslotIdx);
		int msb1to64 = getBufferMapperSupport().getSignedParam("pg_mux_ch_msb", timeslotIdx);
		int lsb65to128 = getBufferMapperSupport().getSignedParam("pg_mux_ch_lsb1", timeslotIdx);
		int msb65to128 = getBufferMapperSupport().getSignedParam("pg_mux_ch_msb1", timeslotIdx);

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

		getBufferMapperSupport().setSignedValue(param, timeslotIdx, currentValue);
	}

	/**
	 * Channels 5 and 69 in one timeslot set bit 5 of both pg_mux_ch_lsb and pg_mux_ch_lsb1 and are
	 * rejected.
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
		// Bits are only added; once a folded channel is active, later inactive calls for it still
		// pass true to the parent.
		long flag = 1L << (channelIdx % RECEPTION_APERTURE_MAX);
		if (isActive) {
			sum_active_ch[timeslotIdx] = sum_active_ch[timeslotIdx] | flag;
		}
		super.set_dynamicParam_sum_active_ch(timeslotIdx, channelIdx % RECEPTION_APERTURE_MAX, (sum_active_ch[timeslotIdx] & flag) != 0);

		set_dynamicParam_pg_mux_ch(timeslotIdx, channelIdx, isActive);
	}

	@Override
	public int get_dynamicParam_st_reception_delay_ch_raw(int timeslotIdx, int channelIdx) {
		// Channel 69 reads the raw delay stored at index 5.
		int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;
		return super.get_dynamicParam_st_reception_delay_ch_raw(timeslotIdx, channelModuloApertureIdx);
	}

	@Override
	public void set_dynamicParam_st_reception_delay_ch(int timeslotIdx, int channelIdx, double delay, double samplingFrequency) {
		int channelModuloApertureIdx = channelIdx % RECEPTION_APERTURE_MAX;

		// Channel 5 with delay 2.0 then channel 69 with delay 3.0 in the same timeslot throws; a
		// delay of zero or less leaves the stored value unchanged, so the parent is given whatever
		// positive delay the slot already holds, or zero.
		if (delay > 0) {
			if (st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] > 0) {
				throw new HALSettingsGeneratorDataInvalidException("Reception delay laws does not respect mux constraints.");
			}
			st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx] = delay;
		}

		super.set_dynamicParam_st_reception_delay_ch(timeslotIdx, channelModuloApertureIdx,
				st_reception_delay_ch[timeslotIdx][channelModuloApertureIdx], samplingFrequency);
	}

	public void set_dynamicParam_pg_rx_override(int timeslotIdx, boolean overrideEnabled) {
		getBufferMapperSupport().setBoolean("pg_rx_override", timeslotIdx, overrideEnabled);
	}
}
