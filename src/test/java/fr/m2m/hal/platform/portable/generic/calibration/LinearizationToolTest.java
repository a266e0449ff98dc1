/*
 * Checks LinearizationTool through the text its main prints and through direct calls to
 * getValueLinearized with steps of 0.5 and 10. The tool finds a position in the table as value /
 * step and interpolates between the entries on each side. Past the last entry, it returns the last
 * entry plus the part of the value beyond it: with step 0.5, 4 lies 1.5 past 5 * 0.5 = 2.5. In the
 * expected values, both half-way cases, 3.5 and 22.5, come out as 4 and 23.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * The example of LinearizationTool: interpolated values inside the table, the last value and the
 * remainder past its end.
 */
public class LinearizationToolTest
{
    @Test
    public void mainPrintsTheInterpolatedValues()
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            LinearizationTool.main(new String[0]);
        }
        finally
        {
            // System.out is restored even if main throws, so later tests print normally.
            System.setOut(out);
        }
        final String text = printed.toString();
        assertTrue(text, text.contains("value = 0.5  Linearized: value = 4.0  + 0.0"));
        assertTrue(text, text.contains("value = 2.5  Linearized: value = 9.0  + 0.0"));
        assertTrue(text, text.contains("value = 4.5  Linearized: value = 23.0  + 0.0"));
        assertTrue(text, text.contains("value = 5.5  Linearized: value = 30.0  + 0.5"));
    }

    @Test
    public void tableStepOtherThanOneBoundsTheTableByIndex()
    {
        final short[] table = { 3, 4, 8, 10, 15, 30 };
        // Step 0.5: 4 lies 1.5 past the last entry; step 10: 45 lies between the entries 15 and 30.
        assertArrayEquals(new double[] { 30, 1.5 }, new LinearizationTool(table, 0.5, 1).getValueLinearized(4, null), 0);
        assertArrayEquals(new double[] { 23, 0 }, new LinearizationTool(table, 10, 1).getValueLinearized(45, null), 0);
    }
}
