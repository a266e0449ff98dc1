/*
 * Declares the coder setting writes. Most take a coder number and one flag or value, while the
 * input multiplexer and the roll-scan switch, press duration and reset source apply to the whole
 * instrument.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Coder inputs, their simulation and the roll-scan button.
 */
public interface IChunkCoderSetter
{
    void set_staticParam_c_state_coder_quadratureMode(int numcodeur, boolean enable);

    void set_staticParam_c_state_coder_inputAB_inversion(int numcodeur, boolean enable);

    void set_staticParam_c_state_coder_invert(int numcodeur, boolean enable);

    /**
     * Both IO modes are set in one call, so changing one needs the other's current state.
     */
    void set_staticParam_inout_mux(boolean io1InputMode, boolean io2InputMode);

    void set_staticParam_rollscan_enable(boolean enable);

    void set_staticParam_rollscan_press_duration(int duration);

    void set_staticParam_rollscan_en_raz(int inputCoderUsedForReset);

    void set_staticParm_c_mux_coder(int numcodeur, boolean simulation);

    void set_staticParam_c_simu_d(int numcodeur, boolean invert);

    void set_staticParam_c_simu_v(int numcodeur, double freq);
}
