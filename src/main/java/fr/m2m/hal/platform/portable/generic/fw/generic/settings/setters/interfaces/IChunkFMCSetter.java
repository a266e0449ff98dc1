/*
 * Declares the static FMC block address and size, the static virtual summation switch and the
 * per-timeslot summation aperture.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * FMC block place and virtual summation.
 */
public interface IChunkFMCSetter
{
    void set_staticParam_addr_fmc_lossless(int addr_fmc);

    void set_staticParam_size_fmc_lossless(int size_fmc);

    void set_staticParam_sum_vm(boolean enabled);

    void set_dynamicParam_vm_aperture(int numtimeslot, int aperture);
}
