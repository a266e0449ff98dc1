/*
 * Drives CalibrationManager on top of a real hardware calibration manager, built from hal/ through
 * the helpers of HardwareCalibrationManagerTest. The Gekko test first runs the calibration date
 * through reset and set. It then edits the legacy conv gain table: a table set without saving
 * changes the linearization at once but not the stored state, and a reload or reset brings the
 * default back. The Iguana test hands in measured gains rather than a table and checks the tables
 * the manager derives from them. Both tests end with the tables they changed back at their
 * defaults.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.calibration.ICalibrationManager.Type;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import org.junit.Test;

import java.util.Date;

import static fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManagerTest.calibration;
import static fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManagerTest.load;
import static fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManagerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The host's calibration manager over a platform using the legacy conv gain table (Gekko) and one
 * that does not (Iguana).
 */
public class CalibrationManagerTest
{
    @Test
    public void legacyConvGainTableAndCalibrationDate()
    {
        // The hardware manager is kept in a variable so the test can call
        // linearizeConvAnalogicGain on it directly, beside the manager.
        final GekkoHardwareCalibrationManager hardware = new GekkoHardwareCalibrationManager(open(new GekkoDataProvider("hal")),
                load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), "Gen1/Gekko"), calibration("Gen1/Gekko"));
        assertTrue(hardware.initialize());
        final CalibrationManager manager = new CalibrationManager(hardware);

        // The board's date is saved first because setCalibrationDate changes it on the
        // HwIdentification singleton. The finally block puts it back for every later test, even
        // when an assertion fails.
        final Date boardDate = HwIdentification.get().getCalibrationDate();
        try
        {
            assertTrue(manager.isCalibrated());
            assertTrue(manager.resetCalibrationDate());
            assertFalse(manager.isCalibrated());
            assertTrue(manager.setCalibrationDate());
            assertTrue(manager.isCalibrated());
            // setCalibrationDate takes a new date, so the date it returns must be later than the
            // saved board date.
            assertTrue(manager.getCalibrationDate().after(boardDate));
        }
        finally
        {
            HwIdentification.get().setCalibrationDate(boardDate);
        }

        assertTrue(manager.canBeCalibrated(Type.UT_GAIN));
        // For Gekko the test expects two UT gain tables and one PA gain table.
        assertEquals(2, manager.getCalibrationTableCount(Type.UT_GAIN));
        assertEquals(1, manager.getCalibrationTableCount(Type.PA_GAIN));
        assertTrue(manager.resetCalibration(Type.UT_GAIN, 1));
        assertFalse(manager.hasCalibration(Type.UT_GAIN, 1));
        // Entries are tenths of a dB. In the default table, entry 12 holds 120 for 12 dB. The same
        // array is edited below and handed back through the lambdas.
        final double[] table = manager.getCalibrationTable(Type.UT_GAIN, 1).getData();
        assertEquals(41, table.length);
        assertEquals(120, table[12], 0);

        table[12] = 125;
        // Passing false does not save, so hasCalibration stays false, yet the new value is already
        // in use.
        assertTrue(manager.setCalibrationTable(Type.UT_GAIN, 1, () -> table, false, 0));
        assertFalse(manager.hasCalibration(Type.UT_GAIN, 1));
        // On channel 2, asking 12 dB now reads the edited entry 125, which gives 12.5.
        assertEquals(12.5, hardware.linearizeConvAnalogicGain(2, 12), 0);
        // A reload reads the stored table, which is still the default, so entry 12 is 120 again.
        assertTrue(manager.reloadCalibration(Type.UT_GAIN, 1));
        assertEquals(120, manager.getCalibrationTable(Type.UT_GAIN, 1).getData()[12], 0);

        // Passing true saves the table, so hasCalibration becomes true and the value 125 survives
        // a read.
        assertTrue(manager.setCalibrationTable(Type.UT_GAIN, 1, () -> table, true, 0));
        assertTrue(manager.hasCalibration(Type.UT_GAIN, 1));
        assertEquals(125, manager.getCalibrationTable(Type.UT_GAIN, 1).getData()[12], 0);
        // A reset drops the saved table and brings back the default 120.
        assertTrue(manager.resetCalibration(Type.UT_GAIN, 1));
        assertFalse(manager.hasCalibration(Type.UT_GAIN, 1));
        assertEquals(120, manager.getCalibrationTable(Type.UT_GAIN, 1).getData()[12], 0);
    }

    @Test
    public void convGainAndPaGainTablesFromMeasuredGains()
    {
        final IguanaHardwareCalibrationManager hardware = new IguanaHardwareCalibrationManager(open(new IguanaDataProvider("hal", new HCMSystem())),
                load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false), "Gen2/Iguana"), calibration("Gen2/Iguana"));
        assertTrue(hardware.initialize());
        final CalibrationManager manager = new CalibrationManager(hardware);

        // The instrument gives 2 % more than asked, every 0.1 dB from 40 dB down to 0 dB.
        final double[] measured = new double[401];
        // measured[i] is what the instrument gives when asked 40 - i / 10 dB. For example,
        // measured[200] = 1.02 * 200 / 10 = 20.4 dB for the 20 dB that was asked.
        for (int i = 0; i < measured.length; i++)
            measured[i] = 1.02 * (400 - i) / 10;
        assertTrue(manager.resetCalibration(Type.UT_GAIN, 0));
        assertTrue(manager.setCalibrationTable(Type.UT_GAIN, 0, () -> measured.clone(), false, 0));
        assertFalse(manager.hasCalibration(Type.UT_GAIN, 0));
        // The expected 196 matches asking 20 / 1.02 ≈ 19.6 dB to get 20 dB. Since nothing was
        // saved, the reload below gives back the default 200.
        assertEquals(196, manager.getCalibrationTable(Type.UT_GAIN, 0).getData()[200], 0);
        assertTrue(manager.reloadCalibration(Type.UT_GAIN, 0));
        assertEquals(200, manager.getCalibrationTable(Type.UT_GAIN, 0).getData()[200], 0);

        assertTrue(manager.resetCalibration(Type.PA_GAIN, 0));
        // After a reset, the default PA gain table starts with 509.
        assertEquals(509, manager.getCalibrationTable(Type.PA_GAIN, 0).getData()[0], 0);
        // Here the table is saved and 20 is passed as the last argument. The test expects 259 at
        // index 200, both before and after a reload.
        assertTrue(manager.setCalibrationTable(Type.PA_GAIN, 0, () -> measured.clone(), true, 20));
        assertTrue(manager.hasCalibration(Type.PA_GAIN, 0));
        assertEquals(259, manager.getCalibrationTable(Type.PA_GAIN, 0).getData()[200], 0);
        assertTrue(manager.reloadCalibration(Type.PA_GAIN, 0));
        assertTrue(manager.hasCalibration(Type.PA_GAIN, 0));
        assertEquals(259, manager.getCalibrationTable(Type.PA_GAIN, 0).getData()[200], 0);
        // This reset leaves no PA gain calibration stored for later runs.
        assertTrue(manager.resetCalibration(Type.PA_GAIN, 0));
        assertFalse(manager.hasCalibration(Type.PA_GAIN, 0));
    }
}
