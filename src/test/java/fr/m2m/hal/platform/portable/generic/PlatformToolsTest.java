/*
 * Exercises the standard, TFM and ATFM firmware platform tools: sample and gate counts, decimation
 * checks, pulse width, default FIR bands, aperture checks over MUX lines, and refused channel
 * counts. standard() builds the standard tools from loaded Gekko or Mantis properties, passing the
 * three channel maxima and a Gen1 FIR computer. The TFM and ATFM tools get literal counts and a
 * null FIR computer. FIRComputerTest's helpers supply the FIR inputs.
 */
package fr.m2m.hal.platform.portable.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.gen1.FIRComputerGen1;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.settings.data.interfaces.EFIRMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The platform tools' rules, built as the firmware supports build them from the platform properties.
 */
public class PlatformToolsTest
{
    /**
     * Loaded once for the whole class; the tests only read them.
     */
    private static final IPlatformProperties GEKKO = PlatformPropertiesTest.load(
            new PlatformGekkoNormalProperties(true, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO);
    private static final IPlatformProperties MANTIS = PlatformPropertiesTest.load(
            new PlatformMantisProperties(true, EnumMuxUS.MUX_16x64), PlatformPropertiesTest.MANTIS);

    private static GekkoGenericFwStandardPlatformTools standard(final IPlatformProperties p)
    {
        // The cast to Gen1 properties throws for any other kind; Gekko and Mantis both pass.
        return new GekkoGenericFwStandardPlatformTools(true, p.getCountOfPAChannelMax(), p.getCountOfPAChannelReceptionMax(),
                p.getCountOfPAChannelEmissionMax(), new FIRComputerGen1((IPlatformGenericPropertiesGen1) p));
    }

    private static Set<Integer> channels(final Integer... channels)
    {
        return new HashSet<>(Arrays.asList(channels));
    }

    private static void assertDecimationRefused(final IPlatformTools tools)
    {
        try
        {
            tools.computeGateSampleCount(100, 2.0, 0);
            fail("decimation factor 0");
        }
        catch (final HALSettingsGeneratorDataInvalidException e)
        {
            assertEquals("Invalid decimation factor (0)", e.getMessage());
        }
    }

    @Test
    public void sampleCountsPulseWidthAndFirBand()
    {
        final GekkoGenericFwStandardPlatformTools tools = standard(GEKKO);
        // 1001 matches 100 × 10 + 1, and 50 matches 100 × 2.0 / 4.
        assertEquals(1001, tools.computeDigitSampleCount(100, 10));
        assertEquals(50, tools.computeGateSampleCount(100, 2.0, 4));
        assertDecimationRefused(tools);
        assertEquals(100, tools.computePulseWidth(5), 1e-9);
        assertEquals(5, tools.computeCentralFrequency(100), 1e-9);
        // For a 5 MHz centre, the upper edge is 10 MHz, twice the centre, with either flag; the
        // lower edge is 1 MHz with the flag true and 2.5 MHz with it false.
        assertArrayEquals(new double[] {1, 10}, tools.computeDefaultFIRFreqMinMax(5, true), 1e-9);
        assertArrayEquals(new double[] {2.5, 10}, tools.computeDefaultFIRFreqMinMax(5, false), 1e-9);
        // A default FIR is valid at 100 MHz sampling but not at 50, matching the null Gen1 returns
        // at 50 MHz.
        assertTrue(tools.isFIRFreqMinMaxValid(FIRComputerTest.reception(false, 100), FIRComputerTest.fir(EFIRMode.FIR_DEFAULT, 0, 0)));
        assertFalse(tools.isFIRFreqMinMaxValid(FIRComputerTest.reception(false, 50), FIRComputerTest.fir(EFIRMode.FIR_DEFAULT, 0, 0)));
    }

    @Test
    public void tfmAndATFMToolsCountSamplesTheirWay()
    {
        // The null FIR computer is never reached by these counting checks. 67 is 100 × 2.0 / 3 =
        // 66.7 rounded up.
        final IPlatformTools tfm = new GekkoGenericFwTFMPlatformTools(true, 64, 16, 16, null);
        assertEquals(67, tfm.computeGateSampleCount(100, 2.0, 3));
        assertDecimationRefused(tfm);
        final IPlatformTools atfm = new GekkoGenericFwATFMPlatformTools(true, 64, 64, 64, null);
        try
        {
            // ATFM tools throw HALUnsupportedOperationException for digit sample counts; fail runs
            // only if they return.
            atfm.computeDigitSampleCount(100, 10);
            fail("ATFM counts no samples");
        }
        catch (final HALUnsupportedOperationException e)
        {
            // expected
        }
    }

    @Test
    public void apertureRefusesTwoChannelsOnOneMuxLine()
    {
        // On Mantis, channels a multiple of 16 apart share a MUX line (0 and 16, 3 and 35). An
        // aperture is refused when either set holds two channels of one line, when emission is
        // empty, or when reception has too many channels. Channels 16 to 31 cover each line once,
        // so they pass.
        final GekkoGenericFwStandardPlatformTools mantis = standard(MANTIS);
        final Set<Integer> sixteen = new HashSet<>();
        for (int ch = 16; ch < 32; ch++)
            sixteen.add(ch);
        assertTrue(mantis.checkAperture(channels(0, 63), sixteen));
        assertFalse("0 and 16 share MUX line 0", mantis.checkAperture(channels(1), channels(0, 16)));
        assertFalse("3 and 35 share MUX line 3", mantis.checkAperture(channels(3, 35), channels(1)));
        assertFalse(mantis.checkAperture(channels(), channels(1)));
        final Set<Integer> all = new HashSet<>(sixteen);
        for (int ch = 0; ch < 65; ch++)
            all.add(ch);
        // all holds the 65 channels 0 to 64.
        assertFalse("more channels than the platform has", mantis.checkAperture(channels(1), all));

        // Without a MUX, every channel has its own line.
        assertTrue(standard(GEKKO).checkAperture(channels(0, 16), channels(0, 16, 32, 48)));
    }

    @Test
    public void channelCountsTheMuxDoesNotDivideAreRefused()
    {
        try
        {
            // A reception count of 24 does not divide the maximum of 64, so the constructor
            // throws.
            new GekkoGenericFwStandardPlatformTools(true, 64, 24, 16, null);
            fail("24 does not divide 64");
        }
        catch (final HALInternalException e)
        {
            assertEquals("PA Channel Max/R/E count not supported !", e.getMessage());
        }
    }
}
