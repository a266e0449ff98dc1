/*
 * Checks that both FIR computers return null for FIR_OFF and for requests they refuse, and
 * otherwise return coefficient sets whose band edges and taps fit each mode. The package helpers
 * reception and fir build the inputs, and PlatformToolsTest reuses them. gain, assertBand and
 * assertBandPass judge the outputs. Gen1 is built from Gekko properties loaded from their file,
 * and Gen2 from Iguana properties plus an IguanaDataProvider over an HCMSystem.
 */
package fr.m2m.hal.platform.portable.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.generic.gen1.FIRComputerGen1;
import fr.m2m.hal.platform.portable.generic.gen2.FIRComputerGen2;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.interfaces.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.IFIR;

import org.junit.Test;

/**
 * FIR coefficients for each mode: in Java on Gen1, through the instrument stand-in on Gen2.
 */
public class FIRComputerTest
{
    /**
     * Sets only the phased-array flag and the sampling frequency. The tests pass the frequency as
     * a number of MHz (100 or 50), which is the unit gain assumes.
     */
    static TransducerReception reception(final boolean pa, final double samplingFrequency)
    {
        final TransducerReception reception = new TransducerReception();
        reception.isPhasedArray = pa;
        reception.samplingFrequency = samplingFrequency;
        return reception;
    }

    /**
     * Returns a fixed mode and band. A minimum above the maximum is kept as given, and the last
     * Gen2 assertion relies on that to request an empty band.
     */
    static IFIR fir(final EFIRMode mode, final double min, final double max)
    {
        return new IFIR()
        {
            @Override
            public EFIRMode getFIRMode()
            {
                return mode;
            }

            @Override
            public double getMinFrequency()
            {
                return min;
            }

            @Override
            public double getMaxFrequency()
            {
                return max;
            }
        };
    }

    /** Gain of the taps at a frequency, for a sampling frequency of 100 MHz. */
    private static double gain(final int[] taps, final double frequency)
    {
        // Sums each tap times e^(-j·2π·f·n/100), the filter's frequency response at f/100 cycles
        // per sample, and returns its magnitude. At 0 MHz every cosine is 1 and every sine is 0,
        // so the gain is the absolute sum of the taps. At 15 MHz, tap n turns by 0.3πn radians.
        double re = 0;
        double im = 0;
        for (int n = 0; n < taps.length; n++)
        {
            re += taps[n] * Math.cos(2 * Math.PI * frequency * n / 100.0);
            im -= taps[n] * Math.sin(2 * Math.PI * frequency * n / 100.0);
        }
        return Math.hypot(re, im);
    }

    private static void assertBand(final FIRCoeff coeff, final double minMHz, final double maxMHz)
    {
        // The computers report band edges in Hz, so the MHz arguments are scaled by 1e6 and
        // compared within a thousandth of a hertz.
        assertEquals(minMHz * 1e6, coeff.getFreqMin(), 1e-3);
        assertEquals(maxMHz * 1e6, coeff.getFreqMax(), 1e-3);
    }

    /** 64 taps passing the middle of 10-20 MHz and stopping DC and 40 MHz. */
    private static void assertBandPass(final FIRCoeff coeff, final int fullScale)
    {
        // The largest tap magnitude must fill the upper half of full scale: 64 to 127 on Gen1, and
        // 16384 to 32767 on Gen2 (integer halving gives 63 and 16383 as the exclusive floor).
        int max = 0;
        for (final int tap : coeff.getCoeffs())
            max = Math.max(max, Math.abs(tap));
        assertEquals(64, coeff.getCoeffs().length);
        assertTrue(max <= fullScale && max > fullScale / 2);
        assertTrue(coeff.getMultCoeff() > 0);
        // The 15 MHz gain must exceed 20 times (about 26 dB) the gain at both DC and 40 MHz.
        final double pass = gain(coeff.getCoeffs(), 15);
        assertTrue(pass > 20 * gain(coeff.getCoeffs(), 0));
        assertTrue(pass > 20 * gain(coeff.getCoeffs(), 40));
    }

    @Test
    public void gen1ComputesEachModeInJava()
    {
        final PlatformGekkoNormalProperties props = PlatformPropertiesTest.load(
                new PlatformGekkoNormalProperties(true, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO);
        final IFIRComputer computer = new FIRComputerGen1(props);

        assertNull(computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_OFF, 2, 8)));

        // FIR_DEFAULT on a 100 MHz non-phased-array reception yields a fixed set: tap 31 is 127,
        // the multiplier is 130 and the band is 0.5 to 20 MHz.
        final FIRCoeff fixed = computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_DEFAULT, 2, 8));
        assertEquals(127, fixed.getCoeffs()[31]);
        assertEquals(130, fixed.getMultCoeff());
        assertBand(fixed, 0.5, 20);
        // Gen1 gives no default filter for a phased-array reception, nor for 50 MHz sampling.
        assertNull(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_DEFAULT, 2, 8)));
        assertNull(computer.computeFIR(reception(false, 50), fir(EFIRMode.FIR_DEFAULT, 2, 8)));

        final FIRCoeff band = computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_BANDPASS, 10, 20));
        assertBandPass(band, 127);
        assertBand(band, 10, 20);
        // High-pass keeps the requested minimum, but its maximum becomes 15 MHz for phased array
        // and 20 MHz otherwise. Low-pass keeps the requested maximum and starts at 0.5 MHz.
        assertBand(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_HIGHPASS, 2, 8)), 2, 15);
        assertBand(computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_HIGHPASS, 2, 8)), 2, 20);
        assertBand(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_LOWPASS, 2, 8)), 0.5, 8);
    }

    @Test
    public void gen2ComputesEachModeThroughTheInstrument()
    {
        final PlatformIguanaProperties props = PlatformPropertiesTest.load(
                new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, true), PlatformPropertiesTest.IGUANA);
        // Coefficients are obtained through the data provider, and their full scale is 16-bit
        // (0x7fff) instead of Gen1's 127.
        final IFIRComputer computer = new FIRComputerGen2(new IguanaDataProvider("hal", new HCMSystem()), props);

        assertNull(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_OFF, 2, 8)));
        // Unlike Gen1, Gen2 does return a default filter for phased array, with a 15 MHz top
        // instead of 20.
        assertBand(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_DEFAULT, 2, 8)), 0.5, 15);
        assertBand(computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_DEFAULT, 2, 8)), 0.5, 20);

        final FIRCoeff band = computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_BANDPASS, 10, 20));
        assertBandPass(band, 0x7fff);
        assertBand(band, 10, 20);
        assertBand(computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_HIGHPASS, 2, 8)), 2, 20);
        assertBand(computer.computeFIR(reception(true, 100), fir(EFIRMode.FIR_LOWPASS, 2, 8)), 0.5, 8);
        // Band 8 to 2 MHz has its minimum above its maximum, and yields null.
        assertNull("an empty band", computer.computeFIR(reception(false, 100), fir(EFIRMode.FIR_BANDPASS, 8, 2)));
    }
}
