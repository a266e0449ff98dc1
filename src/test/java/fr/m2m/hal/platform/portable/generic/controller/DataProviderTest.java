/*
 * Runs the Gekko and Iguana data providers against the instrument. The tests open and close
 * firmware sessions by group and slot, check the power save request Iguana makes before opening,
 * and look up slots in the Gen1 and Gen2 flash descriptors. The last test calls a provider through
 * DataProviderLogWrapper and checks it gets the provider's results. recordingHcm replaces the HCM
 * system so a test can see whether the power save mode is set before or after the session opens.
 * assertRefused expects getSlot to throw a HALInternalException whose message names the reason.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.hcm.client.HCMSystem;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.EDPCSessionError;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Sessions, flash descriptor and logging wrapper against the instrument stand-in and the flash
 * table of stubs/board.
 */
public class DataProviderTest
{
    /** Records each power save request and whether a session was open at that time. */
    private static IHCMSystem recordingHcm(final List<String> calls, final boolean accept)
    {
        // Only setPowerSaveMode is overridden. It reads the session state from the
        // DataProviderAPINative singleton at the moment of the call and returns accept as the
        // answer.
        return new HCMSystem()
        {
            @Override
            public boolean setPowerSaveMode(final EnumPowerSaveMode mode)
            {
                calls.add(mode + (DataProviderAPINative.getInstance().isSessionOpened() ? " open" : " closed"));
                return accept;
            }
        };
    }

    @Test
    public void gekkoOpensFromSlotAndRefusesAnErasedSlot()
    {
        final IDataProvider dp = new GekkoDataProvider("hal");
        assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(FwGroup.Applicative, 1));
        assertTrue(dp.isSessionOpened());
        dp.closeSession();
        assertFalse(dp.isSessionOpened());

        // Opening slot 12 returns DPC_Session_FPGAError, and the session stays closed.
        assertEquals(EDPCSessionError.DPC_Session_FPGAError, dp.openSession(FwGroup.Applicative, 12));
        assertFalse(dp.isSessionOpened());
    }

    @Test
    public void iguanaTurnsPowerSaveOffBeforeOpening()
    {
        final List<String> calls = new ArrayList<>();
        final IDataProvider dp = new IguanaDataProvider("hal", recordingHcm(calls, true));
        // Closing first ensures the recorded state reflects this provider's own opening and not a
        // session left over from another test.
        dp.closeSession();
        assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(FwGroup.AutoTest, 0));
        assertTrue(dp.isSessionOpened());
        // Exactly one request is expected, PSM_None, made while the session was still closed,
        // which means before opening.
        assertEquals(Arrays.asList("PSM_None closed"), calls);
        dp.closeSession();

        // The same list is reused here. Only the exception and the closed session are checked.
        final IDataProvider refused = new IguanaDataProvider("hal", recordingHcm(calls, false));
        try
        {
            refused.openSession();
            fail("power save refused");
        }
        catch (final HALInternalException e)
        {
            assertFalse(refused.isSessionOpened());
        }
    }

    @Test
    public void gen1DescriptorFindsSlotsOfTheApplicativeGroup()
    {
        final IDataProvider dp = new GekkoDataProvider("hal");
        final FlashDescriptorGen1 descriptor = new FlashDescriptorGen1();
        descriptor.load(new FlashDescriptorServiceGen1(dp));
        // Loading the descriptor leaves no session open.
        assertFalse(dp.isSessionOpened());

        // The slot is looked up by category, version and timestamp, and the one found is
        // Applicative slot 1.
        final ISlotInfo slot = descriptor.getSlot(FwGroup.Applicative, 2, 0x04000212, 0x29B0A382);
        assertEquals(FwGroup.Applicative, slot.getFwGroup());
        assertEquals(1, slot.getFwSlotIdx());
        assertEquals("05/03/2024-10:14:02", ((SlotInfo) slot).getTimestampFormatted());
        // A slot found by the descriptor must also open.
        assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(slot.getFwGroup(), slot.getFwSlotIdx()));

        // The AutoTest group is not scanned on Gen1.
        assertRefused(descriptor, 0, 0x05000003, 0xA330E1CC, "not found");
        // This version and timestamp belong to category 2, so asking for category 4 must be
        // reported as a mismatch.
        assertRefused(descriptor, 4, 0x04000212, 0x29B0A382, "mismatch");
    }

    @Test
    public void gen2DescriptorKeysSlotsByVersionAndTimestamp()
    {
        final IDataProvider dp = new IguanaDataProvider("hal", new HCMSystem());
        final FlashDescriptorGen2 descriptor = new FlashDescriptorGen2();
        descriptor.load(new FlashDescriptorServiceGen2(dp));

        final ISlotInfo autotest = descriptor.getSlot(FwGroup.AutoTest, 0, 0x05000003, 0xA330E1CC);
        assertEquals(FwGroup.AutoTest, autotest.getFwGroup());
        assertEquals(0, autotest.getFwSlotIdx());
        // STANDARD and TFM were built in the same second (a timestamp with bit 31 set).
        assertEquals(8, descriptor.getSlot(FwGroup.Applicative, 2, 0x05000211, 0xA330E140).getFwSlotIdx());
        // Same timestamp, but category 4 with its own version, which gives a different slot, 9.
        assertEquals(9, descriptor.getSlot(FwGroup.Applicative, 4, 0x05000408, 0xA330E140).getFwSlotIdx());
        // A timestamp one above the real one matches no slot.
        assertRefused(descriptor, 4, 0x05000408, 0xA330E141, "not found");
    }

    private static void assertRefused(final FlashDescriptor descriptor, final int category, final int version, final int timestamp,
                                      final String reason)
    {
        try
        {
            // The group is always Applicative, so callers only vary the category, version and
            // timestamp.
            descriptor.getSlot(FwGroup.Applicative, category, version, timestamp);
            fail("slot found");
        }
        catch (final HALInternalException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void logWrapperForwardsToTheProvider()
    {
        final IDataProvider dp = new DataProviderLogWrapper(new IguanaDataProvider("hal", new HCMSystem()));
        assertEquals(EDPCSessionError.DPC_Session_NoError, dp.openSession(FwGroup.Applicative, 8));
        assertTrue(dp.isSessionOpened());
        // The wrapper returns what the wrapped provider reports, such as 16 AutoTest slots and the
        // version of AutoTest slot 0.
        assertEquals(16, dp.getSlotCountMax(FwGroup.AutoTest));
        assertEquals(0x05000003, dp.getFlashVersion(FwGroup.AutoTest, 0));

        final ByteBuffer coders = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
        assertTrue(dp.startStopCoder(true));
        assertTrue(dp.resetCoder(0x3));
        // After the reset, coder 1 goes up by 7 and down by 2, so the int at byte offset 4 of the
        // buffer reads 5.
        assertTrue(dp.incrementCoderValue(1, 7));
        assertTrue(dp.decrementCoderValue(1, 2));
        assertTrue(dp.getCoderValues(coders));
        assertEquals(5, coders.getInt(4));
        dp.closeSession();
        // Closing through the wrapper also closes the provider's session.
        assertFalse(dp.isSessionOpened());
    }
}
