/*
 * Builds each platform's hardware calibration manager from an open data provider, the
 * platform.properties file and the Calibration directory under hal/PlatformPortable. It then
 * checks linearization, storage and the tables handed to the firmware settings. The static helpers
 * load, calibration and open are shared with CalibrationManagerTest. Stored tables outlive a
 * manager: gekko() builds a second manager to read back what the first one saved. Each test ends
 * with a reset of the table it set.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.mantis.controller.MantisDataProvider;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamanderProperties;
import fr.m2m.hal.platform.portable.salamander.calibration.SalamanderHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.salamander.controller.SalamanderDataProvider;
import org.junit.Test;

import java.io.File;
import java.nio.BufferOverflowException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Each platform's hardware calibration manager on the instrument stand-in, with the default tables
 * of hal/.
 */
public class HardwareCalibrationManagerTest
{
    /**
     * This path is relative to the working directory, so the tests must run from the directory
     * that holds hal/.
     */
    static final File HAL = new File("hal/PlatformPortable");

    /**
     * Loads the platform's properties file into the given object and returns it with its own type,
     * so the call can sit inside a constructor's argument list.
     */
    static <P extends PlatformGekkoGenericProperties> P load(final P properties, final String platform)
    {
        properties.load(new File(HAL, platform + "/platform.properties"));
        return properties;
    }

    static File calibration(final String platform)
    {
        return new File(HAL, platform + "/Calibration");
    }

    /**
     * Opens a session before returning the provider, so the manager is built and initialized on an
     * open provider.
     */
    static <D extends IDataProvider> D open(final D dataProvider)
    {
        dataProvider.openSession();
        return dataProvider;
    }

    /** The tables a manager hands to the firmware settings, 512 values each. */
    private static final class Settings implements IChunkCalibrationPASetter, IChunkCalibrationConvSetter
    {
        final int[] pa = new int[512];
        /**
         * The first index is numchannel, 0 or 1. Both count methods report the 512-value lengths
         * of these arrays.
         */
        final int[][] conv = new int[2][512];

        @Override
        public void set_staticParam_pa_gain_value(final int index, final int value)
        {
            this.pa[index] = value;
        }

        @Override
        public int count_staticParam_pa_gain_values()
        {
            return this.pa.length;
        }

        @Override
        public int count_staticParam_conv_gain_values(final int numchannel)
        {
            return this.conv[numchannel].length;
        }

        @Override
        public void set_staticParam_conv_gain_value(final int numchannel, final int index, final int value)
        {
            this.conv[numchannel][index] = value;
        }
    }

    /**
     * Each call builds a new manager whose initialize reads whatever tables are stored at that
     * time.
     */
    private static GekkoHardwareCalibrationManager gekko()
    {
        final GekkoHardwareCalibrationManager manager = new GekkoHardwareCalibrationManager(open(new GekkoDataProvider("hal")),
                load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), "Gen1/Gekko"), calibration("Gen1/Gekko"));
        assertTrue(manager.initialize());
        return manager;
    }

    @Test
    public void gekkoStoresReloadsAndResetsALegacyConvGainTable()
    {
        final GekkoHardwareCalibrationManager manager = gekko();
        final IHardwareCalibrationChannel convGain = manager.getCalibConvGainLegacy();
        // Both tables are reset first, so the test starts from the defaults whatever an earlier
        // run stored.
        assertTrue(convGain.resetCalibrationTable(0));
        assertTrue(convGain.resetCalibrationTable(1));
        assertFalse(convGain.hasCalibration(1));
        // With the default tables, the conv analog gain comes back unchanged (12.5 stays 12.5).
        assertEquals(12.5, manager.linearizeConvAnalogicGain(3, 12.5), 0);
        assertEquals(40, manager.linearizeConvHT(0, 12), 0);
        assertEquals(123, manager.linearizeConvHT(3, 123), 0);
        assertEquals(30, manager.linearizePaHT(3, 30), 0);

        // Channels 3 and 4 ask one dB more than the default.
        final short[] table = new short[41];
        // Each entry is in tenths of a dB, so 12 dB maps to 130 and 13 dB to 140. Asking 12.5 dB
        // falls between them and gives 135, read as 13.5.
        for (int i = 0; i < table.length; i++)
            table[i] = (short) (10 * i + 10);
        assertTrue(convGain.setCalibrationTableData(1, table, true));
        assertTrue(convGain.hasCalibration(1));
        assertFalse(convGain.hasCalibration(0));
        // Channel 3 reads table 1, which is now saved and shifted.
        assertEquals(13.5, manager.linearizeConvAnalogicGain(3, 12.5), 0);
        // Channel 1 reads table 0, which still holds the default, so 12.5 stays 12.5.
        assertEquals(12.5, manager.linearizeConvAnalogicGain(1, 12.5), 0);

        final GekkoHardwareCalibrationManager again = gekko();
        // The second manager reads the same table, which shows the table was stored and not only
        // held by the first manager.
        assertArrayEquals(table, again.getCalibConvGainLegacy().getCalibrationTableData(1));
        assertTrue(again.getCalibConvGainLegacy().resetCalibrationTable(1));
        assertFalse(again.getCalibConvGainLegacy().hasCalibration(1));
        assertEquals(12.5, again.linearizeConvAnalogicGain(3, 12.5), 0);
        try
        {
            // The 41 entries cover 0 to 40 dB, so asking 41 dB throws.
            again.linearizeConvAnalogicGain(0, 41);
            fail("41 dB is past the table");
        }
        catch (final HALInternalException expected)
        {
        }
    }

    @Test
    public void mantisStoresAPaGainTableAndRefusesOneTooLargeForItsBlock()
    {
        final MantisHardwareCalibrationManager manager = new MantisHardwareCalibrationManager(open(new MantisDataProvider("hal")),
                load(new PlatformMantisProperties(false, EnumMuxUS.MUX_16x64), "Gen1/Mantis"), calibration("Gen1/Mantis"));
        assertTrue(manager.initialize());
        assertEquals(300, manager.linearizeConvHT(1, 300), 0);
        assertEquals(10, manager.linearizePaHT(1, 2), 0);
        final IHardwareCalibrationPA paGain = manager.getCalibPAGain();
        assertTrue(paGain.resetCalibrationTable(0));
        // After a reset, the default PA table starts with 509.
        assertEquals(509, paGain.getCalibrationTableData(0)[0]);

        final short[] table = { 500, 400, 300, 200, 100 };
        assertTrue(paGain.setCalibrationTableData(0, table, true));
        try
        {
            // 1100 shorts take 2200 bytes, more than the 2048-byte block. The test expects the
            // BufferOverflowException to come out of the call rather than a false return.
            paGain.setCalibrationTableData(0, new short[1100], true);
            fail("1100 values do not fit the 2048 bytes of the block");
        }
        catch (final BufferOverflowException expected)
        {
        }
        // refresh reads the stored tables again. The settings below still show the five-value
        // table, so the write that was too large replaced nothing.
        assertTrue(manager.refresh());
        assertTrue(manager.getCalibPAGain().hasCalibration(0));
        final Settings settings = new Settings();
        // The cast picks the PA overload, since Settings implements both setter interfaces.
        manager.configureLinearizationSettings((IChunkCalibrationPASetter) settings);
        assertEquals(300, settings.pa[2]);
        // Index 511 lies far past the five saved values, and the test expects it to hold the last
        // value, 100.
        assertEquals(100, settings.pa[511]);
        assertTrue(manager.getCalibPAGain().resetCalibrationTable(0));
        assertFalse(manager.getCalibPAGain().hasCalibration(0));
    }

    @Test
    public void salamanderTakesTheEepromTableWherePresent()
    {
        final IDataProvider dataProvider = open(new SalamanderDataProvider("hal", new HCMSystem()));
        final short[] table = new short[41];
        for (int i = 0; i < table.length; i++)
            table[i] = (short) (5 * i);
        // The EEPROM block is written before the manager exists, so its initialize finds a table
        // for conv gain 0.
        assertTrue(new EepromBlockShortASCII(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv0).write(table));
        // Clearing conv gain 1 leaves no EEPROM table there, so that channel keeps the default.
        assertTrue(new EepromBlockShortASCII(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv1).clear());
        final SalamanderHardwareCalibrationManager manager = new SalamanderHardwareCalibrationManager(dataProvider,
                load(new PlatformSalamanderProperties(EnumMuxUS.MUX_32x128, false), "Gen1/Salamander"), calibration("Gen1/Salamander"));
        assertTrue(manager.initialize());
        assertTrue(manager.getCalibConvGainLegacy().hasCalibration(0));
        assertFalse(manager.getCalibConvGainLegacy().hasCalibration(1));
        // Channel 1 reads the EEPROM table, whose entry 20 is 5 * 20 = 100 tenths. Asking 20 gives
        // 10.
        assertEquals(10, manager.linearizeConvAnalogicGain(1, 20), 0);
        // Channel 2 reads the default table, so 20 stays 20.
        assertEquals(20, manager.linearizeConvAnalogicGain(2, 20), 0);
        assertEquals(100, manager.linearizePaHT(1, 100), 0);
        assertEquals("-", manager.getCalibPAHT().getChannelName(1));
        try
        {
            // PA voltages above 100 are expected to throw.
            manager.linearizePaHT(0, 101);
            fail("a PA group goes up to 100 V");
        }
        catch (final HALInternalException expected)
        {
        }
        // This reset leaves table 0 as the next run expects to find it.
        assertTrue(manager.getCalibConvGainLegacy().resetCalibrationTable(0));
    }

    @Test
    public void iguanaHandsItsConvGainTablesToTheSettings()
    {
        final IguanaHardwareCalibrationManager manager = new IguanaHardwareCalibrationManager(open(new IguanaDataProvider("hal", new HCMSystem())),
                load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false), "Gen2/Iguana"), calibration("Gen2/Iguana"));
        assertTrue(manager.initialize());
        final IHardwareCalibrationConv convGain = manager.getCalibConvGain();
        assertTrue(convGain.resetCalibrationTable(0));
        assertTrue(convGain.resetCalibrationTable(1));
        // With both tables reset, the conv analog gain and conv HT come back unchanged.
        assertEquals(25.3, manager.linearizeConvAnalogicGain(2, 25.3), 0);
        assertEquals(400, manager.linearizeConvHT(2, 400), 0);
        assertEquals(5, manager.linearizePaHT(0, 0), 0);

        final double[] measured = new double[401];
        for (int i = 0; i < measured.length; i++)
            measured[i] = 0.98 * (400 - i) / 10;
        assertTrue(convGain.setCalibrationTableData(1, measured, true, 0));
        assertTrue(convGain.hasCalibration(1));
        final Settings settings = new Settings();
        // The cast picks the conv overload of configureLinearizationSettings.
        manager.configureLinearizationSettings((IChunkCalibrationConvSetter) settings);
        // Channel 0 holds the default value 200 at index 200. Channel 1 holds 204, matching 200 /
        // 0.98 ≈ 204.1.
        assertEquals(200, settings.conv[0][200]);
        assertEquals(204, settings.conv[1][200]);
        // Index 511 is past the 401 measured points, and the test expects 400 there.
        assertEquals(400, settings.conv[0][511]);
        assertTrue(manager.refresh());
        // The same values come back after refresh, so the saved table is what the manager reads
        // again.
        assertArrayEquals(convGain.getCalibrationTableData(1), manager.getCalibConvGain().getCalibrationTableData(1));
        assertTrue(manager.getCalibConvGain().resetCalibrationTable(1));
        // After the reset, channel 1's entry at 200 returns to the default 200.
        assertEquals(200, manager.getCalibConvGain().getCalibrationTableData(1)[200]);
    }
}
