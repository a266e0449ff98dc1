package fr.m2m.hal.platform.portable.iguana.fw.standard.settings.setters.implementations;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;

/**
 * Iguana specific chunk digitization pa setter.
 *
 */
public class IguanaFwStandardChunkDigitizationPASetter extends ChunkDigitizationPASetter {

    /**
     * Supported probe frequencies, in MHz.
     */
    private final double[] freqs = new double[] { 1.0, 2.25, 5.0, 7.5, 10.0, 12.5, 15.0 };

    /**
     * Probe frequency range boundaries: midpoints between consecutive entries of freqs.<br>
     * A probe frequency below thresholds[i] (and not below any earlier threshold) selects index i;
     * a frequency above all thresholds selects the last index.
     */
    private final double[] thresholds;

    /**
     * freqs gives thresholds {1.625, 3.625, 6.25, 8.75, 11.25, 13.75}.
     */
    public IguanaFwStandardChunkDigitizationPASetter(IPlatformProperties platformProperties, IBufferMapper bufferMapper, Tools.EPAType paType) {
        super(platformProperties, bufferMapper, paType);
        thresholds = new double[freqs.length - 1];
        for (int i = 0 ; i < thresholds.length ; i++) {
            thresholds[i] = freqs[i] + (freqs[i + 1] - freqs[i]) / 2.0;
        }
    }

    @Override
    public void set_dynamicParam_st_reception_delay_ch(final int timeslotIdx, final int channelIdx, final double delay, double samplingFrequency) {
        // Delay in quarter samples; the fractional part is stored as the quarters remaining up to the next whole sample.
        int delay_fw = (int) ((delay * samplingFrequency * 4) + 0.5);
        // Example: delay*samplingFrequency = 10.3 gives delay_fw = 41, so 10 whole samples and
        // frac 1. The value is then stored as 11 samples with frac 3.
        int delay_fw_no_frac = delay_fw >> 2;
        int frac = delay_fw & 3;
        if (frac > 0) {
            delay_fw_no_frac++;
            frac = 4 - frac;
        }
        bufferMapper.setUnsignedValue("st_reception_delay_ch" + (channelIdx + 1), timeslotIdx, delay_fw_no_frac);
        set_dynamicParam_st_reception_delay_ch_frac(timeslotIdx, channelIdx, frac);
    }

    /**
     * Set dynamic parameter st_reception_delay_ch_frac
     * @param timeslotIdx timeslot index
     * @param channelIdx reception channel index
     * @param fracValue frac part
     */
    private void set_dynamicParam_st_reception_delay_ch_frac(final int timeslotIdx, final int channelIdx, final int fracValue) {
        bufferMapper.setUnsignedValue("st_reception_delay_ch" + (channelIdx + 1) + "_frac", timeslotIdx, fracValue);
    }

    @Override
    public void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        super.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns);
        set_dynamicParam_ds_probe_freq(numtimeslot, pulsewidth_ns);
    }

    private void set_dynamicParam_ds_probe_freq(int timeslotIdx, double pulsewidth_ns) {
        // The pulse width is taken as a half period. Example: 100 ns gives 5.0 MHz, which falls
        // below 6.25 and so selects index 2.
        double freq = 1000.0 / pulsewidth_ns / 2.0;
        int dsProbeFreq = -1;
        for (int i = 0 ; i < thresholds.length ; i++) {
            // A frequency exactly on a threshold selects the higher index.
            if (freq < thresholds[i]) {
                dsProbeFreq = i;
                break;
            }
        }
        if (dsProbeFreq == -1) {
            // Frequencies of 13.75 MHz and above select the last index, 6.
            dsProbeFreq = thresholds.length;
        }
        bufferMapper.setUnsignedValue("ds_probe_freq", timeslotIdx, dsProbeFreq);
    }
}
