/*
 * Drives PlatformIguanaIOManager over an IguanaDataProvider. It checks the group, input and output
 * names and counts, and that an output state shows up on the input of the same index. It also
 * checks that a bad group index or a closed session is reported as a DPGen2Exception whose message
 * names the cause.
 */
package fr.m2m.hal.platform.portable.iguana;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.IIOManager;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.DPGen2Exception;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * IO groups of the (Gen2) instrument stand-in, whose inputs read back the outputs of the same index.
 */
public class PlatformIguanaIOManagerTest
{
    @Test
    public void outputsAreSetAndReadBack()
    {
        final IDataProvider dp = new IguanaDataProvider("hal", new HCMSystem());
        // The session must be open before any IO call; the second test shows what happens once it
        // is closed.
        dp.openSession();
        final IIOManager io = new PlatformIguanaIOManager(dp);
        assertEquals(2, io.getIOGroupCount());
        assertEquals("Digital", io.getIOGroupName(0));
        assertEquals(2, io.getIOOutputCount(0));
        assertEquals("DO2", io.getIOOutputName(0, 1));
        assertEquals("SyncIn", io.getIOInputName(1, 0));

        io.setIOOutputState(0, 1, true);
        assertTrue(io.getIOInputState(0, 1));
        // Input 0 stays false, so only the input with the same index follows output 1.
        assertFalse(io.getIOInputState(0, 0));
        io.setIOOutputState(0, 1, false);
        assertFalse(io.getIOInputState(0, 1));
        // The manager reports success for enabling debug signals.
        assertTrue(io.enableIODebugSignals(true));
    }

    @Test
    public void badGroupAndClosedSessionAreNativeErrors()
    {
        final IDataProvider dp = new IguanaDataProvider("hal", new HCMSystem());
        // The manager is built before the session opens, so the session is only needed when an IO
        // call is made.
        final IIOManager io = new PlatformIguanaIOManager(dp);
        dp.openSession();
        try
        {
            // Only groups 0 and 1 exist, so index 2 is out of range.
            io.getIOGroupName(2);
            fail("bad group");
        }
        catch (final DPGen2Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("IO group"));
        }
        // After closing, even a valid group and output fail with "No session".
        dp.closeSession();
        try
        {
            io.setIOOutputState(0, 0, true);
            fail("closed session");
        }
        catch (final DPGen2Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("No session"));
        }
    }
}
