/*
 * Writes coder and roll-scan settings as static fields at iteration 0. Single-bit options read the
 * whole flags word, set or clear one mask and write the word back, so each call leaves the other
 * bits as they were. inout_mux and the scalar values are written whole instead.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;

/**
 * Writes the coder settings; coder k (from 0) uses the names ending with k + 1. c_state_coder<k>
 * holds bit 0 = quadrature, bit 1 = A/B inverted, bit 2 = inverted; c_mux_coder holds bit k =
 * coder k simulated; inout_mux holds bit 0 = IO1 input, bit 1 = IO2 input. The simulated coder
 * frequency is in Hz.
 */
public class ChunkCoderSetter implements IChunkCoderSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkCoderSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    /**
     * Sets or clears the bits of mask, keeping the others.
     */
    private void setFlags(final String paramName, final int mask, final boolean enable)
    {
        // Without reading first, setting quadrature would wipe A/B inversion. Example: value 0b101
        // with mask 2 enabled gives 0b111; value 0b101 with mask 4 disabled gives 0b001.
        final int value = bufferMapper.getUnsignedParam(paramName, 0);

        bufferMapper.setUnsignedValue(paramName, 0, enable ? (value | mask) : (value & ~mask));
    }

    @Override
    public void set_staticParam_c_state_coder_quadratureMode(final int numcodeur, final boolean enable)
    {
        setFlags("c_state_coder" + (numcodeur + 1), 1, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_inputAB_inversion(final int numcodeur, final boolean enable)
    {
        setFlags("c_state_coder" + (numcodeur + 1), 2, enable);
    }

    @Override
    public void set_staticParam_c_state_coder_invert(final int numcodeur, final boolean enable)
    {
        setFlags("c_state_coder" + (numcodeur + 1), 4, enable);
    }

    @Override
    public void set_staticParam_inout_mux(final boolean io1InputMode, final boolean io2InputMode)
    {
        // Both IO bits are written at once, so one call sets both inputs: io1 false and io2 true
        // writes 2.
        bufferMapper.setUnsignedValue("inout_mux", 0, (io1InputMode ? 1 : 0) | (io2InputMode ? 2 : 0));
    }

    @Override
    public void set_staticParam_rollscan_enable(final boolean enable)
    {
        bufferMapper.setBoolean("rollscan_enable", 0, enable);
    }

    @Override
    public void set_staticParam_rollscan_press_duration(final int duration)
    {
        bufferMapper.setUnsignedValue("rollscan_press_duration", 0, duration);
    }

    @Override
    public void set_staticParam_rollscan_en_raz(final int inputCoderUsedForReset)
    {
        bufferMapper.setUnsignedValue("rollscan_en_raz", 0, inputCoderUsedForReset);
    }

    @Override
    public void set_staticParm_c_mux_coder(final int numcodeur, final boolean simulation)
    {
        // Here coder k uses bit k, not k + 1 as in the field names: coder 2 uses mask 4.
        setFlags("c_mux_coder", 1 << numcodeur, simulation);
    }

    @Override
    public void set_staticParam_c_simu_d(final int numcodeur, final boolean invert)
    {
        // Unlike c_mux_coder, the simulation direction is a whole field per coder, so coder 0
        // writes c_simu_d1.
        bufferMapper.setBoolean("c_simu_d" + (numcodeur + 1), 0, invert);
    }

    @Override
    public void set_staticParam_c_simu_v(final int numcodeur, final double freq)
    {
        // The frequency is rounded to the nearest integer before writing: 1500.5 becomes 1501.
        bufferMapper.setUnsignedValue("c_simu_v" + (numcodeur + 1), 0, (int) Math.round(freq));
    }
}
