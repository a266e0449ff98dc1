/*
 * Loads each portable platform's properties from platform.properties under hal/ and checks the
 * values read back, including those derived from the board identity that HwIdentification reads. A
 * system property chooses the identity file. useBoard writes a temporary identity and clears
 * HwIdentification's cached instance so that the next lookup rereads it. After each test,
 * restoreBoard puts back the property captured when the test object was built. The load helper and
 * the four platform roots are shared with the other tests of the package, and revision checks
 * depend on the identity in effect by default.
 */
package fr.m2m.hal.platform.portable.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IHardwareRevision.Revision;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamanderProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each platform's properties loaded from its file of hal/, with the answers taken from the board.
 */
public class PlatformPropertiesTest
{
    /**
     * Directories relative to the working directory, each holding a platform.properties.
     */
    static final File GEKKO = new File("hal/PlatformPortable/Gen1/Gekko");
    static final File MANTIS = new File("hal/PlatformPortable/Gen1/Mantis");
    static final File SALAMANDER = new File("hal/PlatformPortable/Gen1/Salamander");
    static final File IGUANA = new File("hal/PlatformPortable/Gen2/Iguana");

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The identity file in effect before any test changes it. It may be null when the property is
     * unset.
     */
    private final String board = System.getProperty(HwIdentification.FILE_PROPERTY);

    /**
     * Loads the file into the given object and returns that same object, so construction and
     * loading fit in one expression, as in the static fields of PlatformToolsTest.
     */
    static <P extends PlatformGekkoGenericProperties> P load(final P properties, final File platformRoot)
    {
        properties.load(new File(platformRoot, "platform.properties"));
        return properties;
    }

    /** Makes HwIdentification read another board identity file. */
    private static void useBoard(final String identity) throws Exception
    {
        // A null identity clears the property instead of setting it, so restoring an unset board
        // leaves it unset.
        if (identity == null)
            System.clearProperty(HwIdentification.FILE_PROPERTY);
        else
            System.setProperty(HwIdentification.FILE_PROPERTY, identity);
        // HwIdentification keeps a static instance. Nulling it by reflection forces the next use
        // to read the newly chosen file; without this step, the earlier identity would stay in
        // force.
        final Field instance = HwIdentification.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Writes a GEKKO identity with the given platform revision and the same number for the CPU, OS
     * and cut-sensor revisions, then selects it.
     */
    private void useBoard(final int platformRevision, final int revision) throws Exception
    {
        final File identity = tmp.newFile();
        Files.write(identity.toPath(), ("platform=GEKKO\nmuxUS=MUX_64x64\ncpuRevision=" + revision + "\nplatformRevision="
                + platformRevision + "\nosRevision=" + revision + "\ntemperatureCutSensorRevision=" + revision
                + "\ncalibrationDate=1999-12-31T23:00:00Z\nemulation=false\n").getBytes(StandardCharsets.US_ASCII));
        useBoard(identity.getPath());
    }

    @After
    public void restoreBoard() throws Exception
    {
        useBoard(this.board);
    }

    @Test
    public void eachPlatformLoadsItsFile()
    {
        // Each platform reports its _EMU value when built with emulation, so both flag values are
        // tried.
        for (final boolean emu : new boolean[] {false, true})
        {
            // Gekko and Mantis take the emulation flag first, whereas Salamander and Iguana take
            // the multiplexer first.
            final PlatformGekkoNormalProperties gekko = load(new PlatformGekkoNormalProperties(emu, EnumMuxUS.MUX_64x64), GEKKO);
            final PlatformMantisProperties mantis = load(new PlatformMantisProperties(emu, EnumMuxUS.MUX_16x64), MANTIS);
            final PlatformSalamanderProperties salamander = load(new PlatformSalamanderProperties(EnumMuxUS.MUX_32x128, emu), SALAMANDER);
            final PlatformIguanaProperties iguana = load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, emu), IGUANA);
            assertEquals(emu ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO, gekko.getPlatform());
            assertEquals(emu ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS, mantis.getPlatform());
            assertEquals(emu ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER, salamander.getPlatform());
            assertEquals(emu ? EnumPlatform.IGUANA_EMU : EnumPlatform.IGUANA, iguana.getPlatform());
        }
        final PlatformGekkoNormalProperties gekko = load(new PlatformGekkoNormalProperties(true, EnumMuxUS.MUX_64x64), GEKKO);
        assertEquals(64, gekko.getCountOfPAChannelMax());
        assertEquals(4, gekko.getPaPulseTensionGroupCount());
        assertEquals(150, gekko.getPaPulseTensionMaxPerGroup(3), 0);
        assertTrue(gekko.getFIRApodizationEnabled());
        assertEquals(0.35875, gekko.getFIRApodizationCoefA0(), 0);
        assertTrue(gekko.enableGainConvCalibrationLegacy());

        // The multiplexer gives the active PA channels, the file the hardware's.
        final PlatformSalamanderProperties salamander = load(new PlatformSalamanderProperties(EnumMuxUS.MUX_32x128, true), SALAMANDER);
        // With MUX_32x128, emission and reception are capped at 32 each, while the MUX reception
        // maximum of 64 stays as the file gives it.
        assertEquals(32, salamander.getCountOfPAChannelEmissionMax());
        assertEquals(32, salamander.getCountOfPAChannelReceptionMax());
        assertEquals(64, salamander.getCountOfMUXPAChannelReceptionMax());
        assertEquals(100, salamander.getPaPulseTensionMaxPerGroup(1), 0);
        assertEquals(105, salamander.getPaPulseTensionMaxPerGroupSettingFw(0), 0);

        final PlatformIguanaProperties iguana = load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, true), IGUANA);
        assertFalse(iguana.enableGainConvCalibrationLegacy());
        assertFalse(iguana.useCharge50Ohm());
        assertEquals(1.0, iguana.getFIRFreqMinEnableIIR(), 0);
        assertEquals(400, iguana.getPaPulserGroupIntensityMax(), 0);
        // The lookup accepts both an upper-case and a lower-case battery name.
        assertEquals(55, iguana.getBatteryTemperatureWarningLevel("BAT-UNKNOWN"), 0);
        assertEquals(60, iguana.getBatteryTemperatureShutdownLevel("bat-unknown"), 0);
    }

    @Test
    public void charge50OhmSwitchesThePaTensionLimits() throws Exception
    {
        // Copies Iguana's file into a temporary folder with UseCharge50Ohm switched on, so the
        // file under hal/ stays untouched. If that exact text were missing, replace would change
        // nothing and useCharge50Ohm would stay false.
        final File root = tmp.newFolder();
        final String text = new String(Files.readAllBytes(new File(IGUANA, "platform.properties").toPath()), StandardCharsets.US_ASCII);
        Files.write(new File(root, "platform.properties").toPath(),
                text.replace("UseCharge50Ohm=false", "UseCharge50Ohm=true").getBytes(StandardCharsets.US_ASCII));
        final PlatformIguanaProperties iguana = load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, true), root);
        assertTrue(iguana.useCharge50Ohm());
        // With the 50 ohm load, group tension limits become 50 maximum and 10 minimum, and 55 for
        // the firmware setting.
        assertEquals(50, iguana.getPaPulseTensionMaxPerGroup(0), 0);
        assertEquals(10, iguana.getPaPulseTensionMinPerGroup(0), 0);
        assertEquals(55, iguana.getPaPulseTensionMaxPerGroupSettingFw(1), 0);
    }

    @Test
    public void muxWiderThanTheFileIsRefused()
    {
        try
        {
            // A 32-channel multiplexer exceeds the 16 emission channels of the Mantis file, so
            // load throws and fail is skipped.
            load(new PlatformMantisProperties(false, EnumMuxUS.MUX_32x128), MANTIS);
            fail("32 PA channels on a 16 channel Mantis");
        }
        catch (final HALInternalException e)
        {
            assertEquals("Incoherent count of PA channel emission", e.getMessage());
        }
    }

    @Test
    public void revisionsComeFromTheBoard()
    {
        // stubs/board: IGUANA at platform revision 1, CPU 3, OS 1, cut sensor 1.
        final PlatformGekkoNormalProperties real = load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), GEKKO);
        // Non-emulated properties take every revision from the board identity, not from the Gekko
        // file. The temperature levels 70 and 75 follow that revision; revision zero gives 50 and
        // 55 below.
        assertEquals(Revision.B, real.getRevision());
        assertEquals(Revision.B, real.getTemperatureCutSensorRevision());
        assertEquals(70, real.getSystemTemperatureWarningLevel(), 0);
        assertEquals(75, real.getSystemTemperatureShutdownLevel(), 0);
        assertEquals(Revision.C, real.getCPUProperties().getRevision());
        assertEquals(Revision.B, real.getOSProperties().getRevision());
        assertTrue(real.getOSProperties().hasWindowsAccessSession());
        assertTrue(real.getOSProperties().isRealSystem());
        assertTrue(real.getTouchScreenProperties().hasCalibrationMode());
        assertFalse("an IGUANA at revision 1 has no touch screen", real.getTouchScreenProperties().hasTouchScreen());

        // Emulated properties, not loaded from any file, report revision B for CPU and OS with no
        // Windows access session and no real system.
        final PlatformGekkoNormalProperties emu = new PlatformGekkoNormalProperties(true, EnumMuxUS.MUX_64x64);
        assertEquals(Revision.B, emu.getCPUProperties().getRevision());
        assertEquals(Revision.B, emu.getOSProperties().getRevision());
        assertFalse(emu.getOSProperties().hasWindowsAccessSession());
        assertFalse(emu.getOSProperties().isRealSystem());
        assertFalse(emu.getTouchScreenProperties().hasLinearizationMode());

        // A non-emulated Iguana on the same board, also unloaded, reports OS revision A.
        final PlatformIguanaProperties iguana = new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false);
        assertEquals(Revision.A, iguana.getOSProperties().getRevision());
        assertFalse(iguana.getOSProperties().hasWindowsAccessSession());
    }

    @Test
    public void boardAtRevisionZero() throws Exception
    {
        // Revision zero maps to Revision.A everywhere. Although the written identity carries a
        // calibration date, the platform reports itself as not calibrated and has no date.
        useBoard(0, 0);
        final PlatformGekkoNormalProperties gekko = load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), GEKKO);
        assertEquals(Revision.A, gekko.getRevision());
        assertEquals(50, gekko.getSystemTemperatureWarningLevel(), 0);
        assertEquals(55, gekko.getSystemTemperatureShutdownLevel(), 0);
        assertEquals(Revision.A, gekko.getCPUProperties().getRevision());
        assertEquals(Revision.A, gekko.getOSProperties().getRevision());
        assertFalse(gekko.getOSProperties().hasWindowsAccessSession());
        assertTrue(gekko.getTouchScreenProperties().hasTouchScreen());
        assertFalse(gekko.isCalibrated());
        assertNull(gekko.getCalibrationDate());

        // Revision.values().length is one past the last ordinal, so the constructor itself throws
        // before any file is loaded.
        useBoard(Revision.values().length, 0);
        try
        {
            new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64);
            fail("platform revision past the last Revision");
        }
        catch (final HALInternalException e)
        {
            assertEquals("Invalid platform revision", e.getMessage());
        }
    }
}
