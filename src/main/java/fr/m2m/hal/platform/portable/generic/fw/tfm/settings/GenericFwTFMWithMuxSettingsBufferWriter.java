/*
 * Extends the TFM writer for hardware whose reception channels pass through a multiplexer. Real
 * channel numbers are folded modulo countOfMUXPAChannelReceptionMax before being written, and
 * per-timeslot arrays record which folded entries are already taken. resetMuxConstraint must run
 * before set_dynamicParam_sum_active_ch or set_dynamicParam_st_reception_delay_ch, because it
 * allocates the arrays those methods index by global timeslot. The mux bit fields are validated
 * after every write, and an invalid configuration throws HALInvalidMuxValueException.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

/**
 * Write TFM settings with mux using Gekko FW format mapping to HAL binary format, for all platforms.
 *
 */

public class GenericFwTFMWithMuxSettingsBufferWriter extends GekkoGenericFwTFMSettingsBufferWriter implements IGenericFwTFMWithMuxSettingsBufferWriter {

	private final int countOfMUXPAChannelReceptionMax;
	private final int countOfPAChannelReceptionMax;
	private final int countOfPAChannelMax;
	
	/**
	 * One bit mask per global timeslot, holding the folded receive channels marked active so far.
	 */
	private int[] sum_active_ch;
	
	/**
	 * Reception delay per global timeslot and folded channel. A positive value means that mux
	 * entry is already claimed.
	 */
	private double[][] st_reception_delay_ch;

	public GenericFwTFMWithMuxSettingsBufferWriter(IBufferMapperSupport bufferMapperSupport,
			IGekkoFwTFMProperties properties, int countOfMUXPAChannelReceptionMax, int countOfPAChannelMax,
			IPlatformProperties platformProperties) {
		super(bufferMapperSupport, properties, getPAType(countOfPAChannelMax), platformProperties);
		this.countOfPAChannelMax = countOfPAChannelMax;
		this.countOfMUXPAChannelReceptionMax = countOfMUXPAChannelReceptionMax;
		this.countOfPAChannelReceptionMax = platformProperties.getCountOfPAChannelReceptionMax();
	}

	/**
	 * Only 64 and 128 channels map to a PA type. Any other count, for example 96, throws
	 * HALInternalException, including during construction.
	 */
	private static Tools.EPAType getPAType(int countOfPAChannelMax) {
		switch (countOfPAChannelMax) {
		case 64:
			return Tools.EPAType.PA_64;
		case 128:
			return Tools.EPAType.PA_128;
		default:
			throw new HALInternalException("Invalid count of PA Channel max");
		}
	}

	@Override
	public void resetMuxConstraint(int countOfTotalTimeslots) {
		// Replaces both arrays, which discards every earlier constraint. Each timeslot then starts
		// with no active channels and zero delays.
		sum_active_ch = new int[countOfTotalTimeslots];
		st_reception_delay_ch = new double[countOfTotalTimeslots][this.countOfMUXPAChannelReceptionMax];
	}
	
	protected void set_dynamicParam_ftp_mux_activ_ch(int timeslotIdxGlobal,
			int channel, boolean value) {
		set_dynamicParam_mux_ch("ftp_mux_activ_ch", timeslotIdxGlobal, channel, value);
	}

	protected void set_dynamicParam_pg_mux_ch(int timeslotIdxGlobal,
			int channel, boolean value) {
		set_dynamicParam_mux_ch("pg_mux_ch", timeslotIdxGlobal, channel, value);
	}

	private void set_dynamicParam_mux_ch(String setting, int timeslotIdxGlobal, int channel, boolean value) {
		// The bit is written first and the whole field is checked afterwards. When the check
		// fails, the bit stays in the buffer, which is why the message points to exporting the
		// settings.
		Tools.set_dynamicParam_bitField(getBufferMapperSupport(), 
				getPAType(countOfPAChannelMax), setting, timeslotIdxGlobal, channel, value);
		if(!Tools.checkMuxConfiguration(getBufferMapperSupport(),
				getPAType(countOfPAChannelMax), countOfPAChannelReceptionMax, setting, timeslotIdxGlobal)) {
			throw new HALInvalidMuxValueException(String.format("Invalid MUX configuration. Export settings to see <%s> value !", setting));
		}
	}

	@Override
	public void set_dynamicParam_sum_active_ch(int timeslotIdxGlobal,
			int channel, boolean value) {
		// Folds the real channel onto its mux entry. With a mux count of 16, channel 21 gives bit
		// 21 % 16 = 5.
		int mask = 1 << (channel % countOfMUXPAChannelReceptionMax);
		// Bits are only ever set, never cleared. A later false for a channel sharing the same
		// entry still writes true for that folded channel.
		if(value) {
			sum_active_ch[timeslotIdxGlobal] = (sum_active_ch[timeslotIdxGlobal]) | mask;
		}
		super.set_dynamicParam_sum_active_ch(timeslotIdxGlobal, channel % countOfMUXPAChannelReceptionMax,
				(sum_active_ch[timeslotIdxGlobal] & mask) != 0);
		// The pg_mux_ch bit uses the unfolded real channel and the raw value, not the accumulated
		// mask.
		set_dynamicParam_pg_mux_ch(timeslotIdxGlobal, channel, value);
	}

	@Override
	public void set_dynamicParam_st_reception_delay_ch(int globalTimeslotIdx,
			int channel, double timeSeconds, double workingSamplingFrequencyHz) {
		int modChannel = channel % countOfMUXPAChannelReceptionMax;
		// Only a positive delay claims the folded entry. A second positive delay on the same entry
		// in the same timeslot throws. A zero or negative delay rewrites whatever is already
		// stored there, which is 0 when unclaimed.
		if(timeSeconds > 0) {
			if(st_reception_delay_ch[globalTimeslotIdx][modChannel] > 0) {
				throw new HALSettingsGeneratorDataInvalidException("Reception delay laws does "
						+ "not respect mux constraints.");
			}
			st_reception_delay_ch[globalTimeslotIdx][modChannel] = timeSeconds;
		}
		super.set_dynamicParam_st_reception_delay_ch(globalTimeslotIdx, modChannel,
				st_reception_delay_ch[globalTimeslotIdx][modChannel], workingSamplingFrequencyHz);
	}
	
	@Override
	public void set_dynamicParam_vm_aperture(int globalTimeslotIdx, int aperture) {
		// Caps the aperture at one below the mux count. With a count of 16, an aperture of 20 is
		// written as 15.
		super.set_dynamicParam_vm_aperture(globalTimeslotIdx, Math.min(countOfMUXPAChannelReceptionMax - 1, aperture));
	}

	public void set_staticParam_pg_rx_override(boolean enabled){
		// A single static flag, written at index 0.
		getBufferMapperSupport().setBoolean("pg_rx_override", 0, enabled);
	}

}
