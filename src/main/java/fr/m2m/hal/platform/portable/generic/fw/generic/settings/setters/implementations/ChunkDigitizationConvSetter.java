/*
 * Turns conventional-channel emission and digitization requests into named values in the settings
 * buffer held by the IBufferMapper given at construction. The platform's tension limits and
 * whether the mapping has one or several voltage tables are read once in the constructor, so later
 * changes are not seen. Static settings go to index 0 and dynamic ones to the timeslot index. Only
 * the channel-activation write reads the buffer first, so the other calls stand alone in any
 * order.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;

/**
 * Writes the conventional emission and digitization settings. Channel c (from 0) uses the names
 * ending with c + 1; pg_conv_activ_ch holds bit c = channel c emits. The pulse tension goes to
 * hv_pulse_voltage_conv when the mapping has one table, else to hv_pulse_voltage_conv<group + 1>.
 */
public class ChunkDigitizationConvSetter implements IChunkDigitizationConvSetter
{
    private final IBufferMapper bufferMapper;
    /**
     * These are inclusive integer bounds: ceil and floor keep them inside fractional platform
     * limits, so a minimum of 12.5 V becomes 13 and a maximum of 200.7 V becomes 200.
     */
    private final int min_voltage_conv;
    private final int max_voltage_conv;
    private final boolean singleVoltageTable;

    public ChunkDigitizationConvSetter(final IPlatformProperties platformProperties, final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
        this.min_voltage_conv = (int) Math.ceil(platformProperties.getConvPulseTensionMinSettingFw());
        this.max_voltage_conv = (int) Math.floor(platformProperties.getConvPulseTensionMaxSettingFw());
        this.singleVoltageTable = bufferMapper.countParam("hv_pulse_voltage_conv") == 1;
    }

    @Override
    public void set_staticParam_hv_pulse_voltage_conv(final int groupIdx, final int voltage)
    {
        final String paramName = singleVoltageTable ? "hv_pulse_voltage_conv" : "hv_pulse_voltage_conv" + (groupIdx + 1);

        // The check comes before the write, so a refused tension leaves the buffer unchanged; the
        // exception gets the resolved parameter name.
        if (voltage < min_voltage_conv || voltage > max_voltage_conv)
        {
            throw new HALInvalidValueException(paramName, voltage);
        }
        bufferMapper.setUnsignedValue(paramName, 0, voltage);
    }

    /**
     * Same code as gl_sampling_pa: 100 / (code + 1) MHz, code 0 to 12.
     */
    @Override
    public void set_staticParam_gl_sampling_cv(final int channelIdx, final double samplingFrequency)
    {
        // Worked case: 25 MHz gives 100 / 25 = 4, minus 1 is code 3; 1 MHz gives 99, clamped down
        // to 12; any result below 0 is raised to 0.
        final int coeff = Math.min(Math.max(bufferMapper.round(100.0 / samplingFrequency, 1.0) - 1, 0), 12);

        bufferMapper.setUnsignedValue("gl_sampling_cv" + (channelIdx + 1), 0, coeff);
    }

    @Override
    public void set_dynamicParam_pg_conv_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive)
    {
        final int value = bufferMapper.getUnsignedParam("pg_conv_activ_ch", timeslotIdx);
        final int bit = 1 << channelIdx;

        // This is a read-modify-write of one bit. With 0b0011 stored, activating channel 2 writes
        // 0b0111, and deactivating channel 0 then writes 0b0110, so the other channels' bits
        // survive.
        bufferMapper.setUnsignedValue("pg_conv_activ_ch", timeslotIdx, isActive ? (value | bit) : (value & ~bit));
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_conv(final int timeslotIdx, final int channelIdx, final double pulsewidth_ns)
    {
        bufferMapper.setUnsignedValue("pg_pulse_width_conv" + (channelIdx + 1), timeslotIdx, bufferMapper.round(pulsewidth_ns, 2.5));
    }

    @Override
    public void set_dynamicParam_loisRetardEmission_cv(final int timeslotIdx, final int channelIdx, final double delay)
    {
        // µs to ns, in steps of 2.5 ns as on the PA channels.
        bufferMapper.setUnsignedValue("pg_start_pulse_cv" + (channelIdx + 1), timeslotIdx, bufferMapper.round(delay * 1000., 2.5));
    }

    @Override
    public void set_dynamicParam_conv_pipe_delay(final int timeslotIdx, final double time_us, final double samplingFrequency)
    {
        // Sampling periods, computed as for pa_pipe_delay.
        final int periode_10ns = (int) ((1.0 / samplingFrequency) * 100.0);

        // periode_10ns is the sampling period in 10 ns steps, truncated to an int; 25 MHz gives 4.
        // Then 10 µs gives 1000 / 4 + 0.5 = 250.5, cast to 250 periods.
        bufferMapper.setUnsignedValue("conv_pipe_delay", timeslotIdx, (int) (time_us * 100. / periode_10ns + 0.5));
    }

    @Override
    public void set_staticParam_conv_attenuator(final int channelIdx, final boolean enabled)
    {
        bufferMapper.setBoolean("conv_attenuator" + (channelIdx + 1), 0, enabled);
    }

    @Override
    public void set_staticParam_conv_enable_vca(final boolean enabled)
    {
        bufferMapper.setBoolean("conv_enable_vca", 0, enabled);
    }
}
