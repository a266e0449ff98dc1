/*
 * Writes, reads and clears calibration tables in the EEPROM blocks of an Iguana data provider, in
 * raw and ASCII form. Each read goes through a new block object, so the result comes from the
 * stored bytes and not from the object that wrote them. A block that was corrupted, left short or
 * cleared must make read return false and leave the block without data. The blocks are shared
 * between tests, so each test writes the blocks it reads before reading them.
 */
package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.SystemInfoId;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Calibration tables in the EEPROM blocks of the instrument stand-in.
 */
public class EepromBlockTest
{
    private final IDataProvider dp = new IguanaDataProvider("hal", new HCMSystem());

    @Before
    public void openSession()
    {
        this.dp.openSession();
    }

    @Test
    public void rawTableIsWrittenReadAndCleared()
    {
        final short[] table = { 100, -20, 300, 7, 0 };
        assertTrue(new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA).write(table));
        final EepromBlockShortRaw block = new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA);
        assertTrue(block.read());
        assertArrayEquals(table, block.getData());

        // After clear, a new block object finds nothing to read.
        assertTrue(block.clear());
        assertFalse(new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA).read());
    }

    @Test
    public void rawTableWithABadCrcIsNotRead()
    {
        assertTrue(new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainConv1).write(new short[] { 1, 2, 3, 4 }));
        // The 2048-byte buffer takes the whole block, and native order matches the buffers the
        // provider reads and writes.
        final ByteBuffer raw = ByteBuffer.allocateDirect(2048).order(ByteOrder.nativeOrder());
        assertTrue(this.dp.readSystemInfo(SystemInfoId.CalibrationGainConv1, raw));
        // Changing the two bytes at offset 2 alters the stored data, so it no longer matches its
        // CRC and read must fail.
        raw.putShort(2, (short) 5);
        assertTrue(this.dp.writeSystemInfo(SystemInfoId.CalibrationGainConv1, raw));

        final EepromBlockShortRaw block = new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainConv1);
        assertFalse(block.read());
    }

    @Test
    public void rawTableHoldingEmptyValuesIsReadBack()
    {
        // -1 among the values; CRC32s with their first, then their second stored half 0xFFFF.
        for (final short[] table : new short[][] { { 500, 400, -1, 200, 100 }, { 509, 481, 1 }, { 509, 195, 35 } })
        {
            // The same PA block is written again on each pass, and the next read only sees the
            // last table.
            assertTrue(new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA).write(table));
            final EepromBlockShortRaw block = new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA);
            assertTrue(Arrays.toString(table), block.read());
            assertArrayEquals(table, block.getData());
        }
    }

    @Test
    public void rawBlockNotReadHoldsNoData()
    {
        // Too little data (an empty table), and values without their CRC32.
        assertTrue(new EepromBlockShortRaw(this.dp, SystemInfoId.CalibrationGainPA).write(new short[0]));
        // Five shorts go in, and limit(10) keeps the write to those 10 bytes, with nothing after
        // them.
        final ByteBuffer raw = ByteBuffer.allocateDirect(2048).order(ByteOrder.nativeOrder());
        raw.asShortBuffer().put(new short[] { 1, 2, 3, 4, 5 });
        raw.limit(10);
        assertTrue(this.dp.writeSystemInfo(SystemInfoId.CalibrationGainConv1, raw));
        for (final SystemInfoId id : new SystemInfoId[] { SystemInfoId.CalibrationGainPA, SystemInfoId.CalibrationGainConv1 })
        {
            final EepromBlockShortRaw block = new EepromBlockShortRaw(this.dp, id);
            assertFalse(block.read());
            assertFalse(block.hasBeenRead());
            // A failed read must leave getData null, not an empty array or values left from
            // earlier.
            assertNull(block.getData());
        }
    }

    @Test
    public void asciiTableIsWrittenReadAndCleared()
    {
        final short[] table = { 12, -3, 250 };
        assertTrue(new EepromBlockShortASCII(this.dp, SystemInfoId.CalibrationGainConv0).write(table));
        final EepromBlockShortASCII block = new EepromBlockShortASCII(this.dp, SystemInfoId.CalibrationGainConv0);
        assertTrue(block.read());
        assertArrayEquals(table, block.getData());

        assertTrue(block.clear());
        final EepromBlockShortASCII cleared = new EepromBlockShortASCII(this.dp, SystemInfoId.CalibrationGainConv0);
        // A cleared ASCII block reads as absent, just like a cleared raw block.
        assertFalse(cleared.read());
        assertFalse(cleared.hasBeenRead());
    }
}
