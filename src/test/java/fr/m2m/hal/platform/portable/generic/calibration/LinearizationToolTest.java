package fr.m2m.hal.platform.portable.generic.calibration;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
            System.setOut(out);
        }
        final String text = printed.toString();
        assertTrue(text, text.contains("value = 0.5  Linearized: value = 4.0  + 0.0"));
        assertTrue(text, text.contains("value = 2.5  Linearized: value = 9.0  + 0.0"));
        assertTrue(text, text.contains("value = 4.5  Linearized: value = 23.0  + 0.0"));
        assertTrue(text, text.contains("value = 5.5  Linearized: value = 30.0  + 0.5"));
    }
}
