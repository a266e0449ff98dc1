/*
 * Exercises complete platforms built by CaptureHALPlatformPortableBuilder from the hal folder, for
 * the four platform kinds and their emulation twins. PLATFORMS and MUXES are parallel lists, so
 * create(i) pairs each platform with the MUX it accepts, in new temporary folders. Tests open a
 * firmware category, send full or partial settings and start acquisition. frame then polls the
 * visualization frame until one carries the wanted minor settings id and a newer frame id. From
 * there they check recording, review, export, calibration, IO and the refusal of settings.
 * Recordings are saved through entry, which exposes a file path as a data entry a review-only
 * platform can reopen.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import static fr.m2m.hal.platform.portable.generic.fw.SettingsGeneratorsTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.HCMSystem;
import fr.m2m.hal.CaptureHALPlatformPortableBuilder;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.lowlevel.DPGen2Exception;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The platforms as a host drives them through the builder, on the instrument stand-in (an IGUANA
 * board, MUX 64x128, CPU revision 3).
 */
public class PlatformTest
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One builder per test instance; it also creates the review-only platforms that reopen saved
     * recordings.
     */
    private final CaptureHALPlatformPortableBuilder builder = new CaptureHALPlatformPortableBuilder();

    private static final List<EnumPlatform> PLATFORMS = Arrays.asList(EnumPlatform.GEKKO, EnumPlatform.MANTIS, EnumPlatform.SALAMANDER, EnumPlatform.IGUANA);
    /**
     * Parallel to PLATFORMS: index 0 Gekko takes MUX_64x64, 1 Mantis 16x64, and 2 Salamander and 3
     * Iguana both take 64x128.
     */
    private static final List<EnumMuxUS> MUXES = Arrays.asList(EnumMuxUS.MUX_64x64, EnumMuxUS.MUX_16x64, EnumMuxUS.MUX_64x128, EnumMuxUS.MUX_64x128);

    private IPlatform create(final EnumPlatform platform, final EnumMuxUS mux) throws Exception
    {
        // Each call gets two new temporary folders and an empty optional argument, so platforms
        // never share folders.
        return this.builder.createPlatform(new File("hal"), this.tmp.newFolder(), this.tmp.newFolder(), platform, mux, Optional.empty());
    }

    private IPlatform create(final int i) throws Exception
    {
        return create(PLATFORMS.get(i), MUXES.get(i));
    }

    @Test
    public void builderCreatesEachPlatformAndItsTwin() throws Exception
    {
        for (int i = 0; i < PLATFORMS.size(); i++)
        {
            // The twin name is the platform name plus _EMU, such as GEKKO_EMU; valueOf throws
            // IllegalArgumentException for a name with no such constant.
            final EnumPlatform twin = EnumPlatform.valueOf(PLATFORMS.get(i) + "_EMU");
            // Indices 0 and 1, Gekko and Mantis, are expected to read 64 PA channels max from
            // their folders, and Salamander and Iguana 128.
            assertEquals(PLATFORMS.get(i), create(i).getPlatform());
            final IPlatform emulated = create(twin, MUXES.get(i));
            assertEquals(twin, emulated.getPlatform());
            assertTrue(emulated.isEmulationMode());
            // properties read from the platform's folder
            assertEquals(i < 2 ? 64 : 128, emulated.getProperties().getCountOfPAChannelMax());
            assertNotNull(this.builder.createPlatformForReviewOnly(twin));
        }
        // AUTO platform and MUX resolve here to IGUANA with 64 reception PA channels max. AUTO has
        // no review-only platform, so the builder returns null for it.
        final IPlatform board = create(EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);
        assertEquals(EnumPlatform.IGUANA, board.getPlatform());
        assertEquals(64, board.getProperties().getCountOfPAChannelReceptionMax());
        assertNull(this.builder.createPlatformForReviewOnly(EnumPlatform.AUTO));
        try
        {
            // A Gekko with a 16x64 MUX is refused at creation, with the exact message checked
            // below.
            create(EnumPlatform.GEKKO, EnumMuxUS.MUX_16x64);
            fail("Gekko takes a 64x64 MUX only");
        }
        catch (final HALInternalException expected)
        {
            assertEquals("Invalid MUX US type !", expected.getMessage());
        }
    }

    @Test
    public void swVersionIsCompatibleByCpuRevision() throws Exception
    {
        final VersionTools.VersionId older = VersionTools.getSoftwareVersionId("4.0.2 b4");
        final VersionTools.VersionId hotfix12 = VersionTools.getSoftwareVersionId("3.1.12");
        // revision 3: Gekko needs 4.0.2 b5, Mantis and Salamander take any; 3.1 needs hotfix 13
        assertFalse(create(0).isSwVersionIdCompatible(older));
        // 4.0.2 b5 is the first version Gekko accepts after 4.0.2 b4 is refused.
        assertTrue(create(0).isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("4.0.2 b5")));
        assertTrue(create(1).isSwVersionIdCompatible(older));
        assertTrue(create(2).isSwVersionIdCompatible(older));
        assertFalse(create(2).isSwVersionIdCompatible(hotfix12));
        assertTrue(create(2).isSwVersionIdCompatible(VersionTools.getSoftwareVersionId("3.1.13")));
        // Iguana accepts 3.1.12, which Salamander refuses above.
        assertTrue(create(3).isSwVersionIdCompatible(hotfix12));
    }

    private static IFullSettingsData settings(final IPlatform platform, final EnumFirmwareCategory category)
    {
        // AUTOTEST enables only DDR_1 and HT, the two groups
        // everyFirmwareAcquiresRecordsAndExports expects to find in the results file.
        switch (category)
        {
            case ATFM:
                return atfm();
            case AUTOTEST:
                final FullSettingsDataAutotest autotest = new FullSettingsDataAutotest();
                autotest.enableTest(GroupTest.DDR_1);
                autotest.enableTest(GroupTest.HT);
                return autotest;
            case TFM:
                // No salvo is passed to standard; the two TFM salvoes are added afterwards, so the
                // 17 x 25 one sits at salvo index 1, where the test reads it.
                final FullSettingsDataGeneric tfm = standard(new Salvo[0]);
                // a second TFM salvo of its own size: 17 x 25 pixels
                final SalvoTFM second = tfmSalvo(4, 25);
                // The second salvo is set to 3 TOF positions in X and 17 pixel columns.
                second.tofXCount = 3;
                second.pixelXCount = 17;
                // The first salvo depends on the platform, tfmSalvo(8, 57) on Iguana and
                // tfmSalvo(5, 33) elsewhere; both salvoes get envelope on and filtering off.
                for (final SalvoTFM salvo : Arrays.asList(platform.getPlatform() == EnumPlatform.IGUANA ? tfmSalvo(8, 57) : tfmSalvo(5, 33), second))
                {
                    salvo.envelopeMode = ETfmEnvelopeMode.ON;
                    salvo.filterMode = EFilterMode.OFF;
                    tfm.salvoes.add(salvo);
                }
                return tfm;
            default:
                // STANDARD, and any other category, gets a PA salvo and a conv salvo.
                return standard(paSalvo(0, 100), convSalvo());
        }
    }

    /** Waits for a frame to display of these settings, newer than frame id after. */
    private static IFrameCharacteristics frame(final IPlatform platform, final int minorId, final int after) throws Exception
    {
        // Up to 2000 polls with 5 ms sleeps, so at least 10 seconds before failing with "no
        // frame".
        for (int i = 0; i < 2000; i++, Thread.sleep(5))
        {
            final IConcurrentFrame frame = platform.getFrameVisualization();
            // The frame is read and characterized under its lock, which finally releases even when
            // characterization throws.
            frame.lockFrame();
            try
            {
                final ByteBuffer buffer = frame.getFrame();
                // No frame yet gives null characteristics, and polling goes on.
                final IFrameCharacteristics characteristics = buffer == null ? null : FrameCharacterizer.characterizeFrame(buffer);
                // With after = -1, any frame of that minor id matches, since even frame id 0 is
                // greater.
                if (characteristics != null && characteristics.getSettingsMinorId() == minorId && characteristics.getFrameId() > after)
                    return characteristics;
            }
            finally
            {
                frame.unlockFrame();
            }
        }
        throw new AssertionError("no frame");
    }

    /** A recorded entry held in a file */
    private static IImpactDataEntry entry(final Path path)
    {
        // Each method works directly on path, so saving and reviewing share the same file.
        final IEntry entry = new IEntry()
        {
            @Override
            public SeekableByteChannel readBinary() throws java.io.IOException
            {
                return Files.newByteChannel(path);
            }

            @Override
            public WritableByteChannel createBinary() throws java.io.IOException
            {
                // Writing creates the file or truncates it, so a save always replaces what was
                // there.
                return Files.newByteChannel(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            }

            @Override
            public boolean exists()
            {
                return Files.exists(path);
            }

            @Override
            public void delete()
            {
                // The boolean result of File.delete is ignored.
                path.toFile().delete();
            }
        };
        // IImpactDataEntry is given as a lambda returning the same IEntry on every call.
        return () -> entry;
    }

    /**
     * Each category of each platform: open, send settings, acquire from the stand-in, display
     * (processed for TFM), record, save and review the recording, export, close.
     */
    @Test
    public void everyFirmwareAcquiresRecordsAndExports() throws Exception
    {
        for (int i = 0; i < PLATFORMS.size(); i++)
        {
            final IPlatform platform = create(i);
            // Only the categories the platform lists; for Mantis that excludes ATFM, as
            // firmwareCalibrationAndIOThroughThePlatform shows.
            for (final EnumFirmwareCategory category : platform.getFirmwareCategoriesAvailable())
            {
                final String name = platform.getPlatform() + " " + category;
                platform.openFirmware(category);
                platform.updateFullSettings(settings(platform, category));
                platform.startAcquisition();
                platform.startRecording();
                // The second frame must be strictly newer than the first, so it was produced after
                // recording had started.
                final IFrameCharacteristics first = frame(platform, 0, -1);
                final IFrameCharacteristics shown = frame(platform, 0, first.getFrameId());
                platform.stopRecording();
                // Only TFM frames carry a software slot, from post-processing; every other
                // category must show an empty one.
                assertEquals(name, category == EnumFirmwareCategory.TFM, shown.getSwSlotSize() > 0);
                // Salvo index 1 is the second TFM salvo from settings: 17 columns by 25 rows.
                if (category == EnumFirmwareCategory.TFM)
                    assertEquals(name, Arrays.asList(17, 25), Arrays.asList(shown.getTfmColumnCount(1, 0), shown.getTfmRowCount(1, 0)));
                // The ATFM specimen image of the shared atfm settings must be 121 columns by 249
                // rows.
                if (category == EnumFirmwareCategory.ATFM)
                    assertEquals(name, Arrays.asList(121, 249), Arrays.asList(shown.getAtfmSpecimenColumnCount(0), shown.getAtfmSpecimenRowCount(0)));
                platform.stopAcquisition();

                final Path recording = this.tmp.newFile().toPath();
                // The recording is saved into a new temporary file, then reopened by a review-only
                // platform of the same kind, which must hold the displayed frame.
                assertTrue(name, platform.saveAcquisitionFileTo(entry(recording).getDataEntry()));
                try (IFrameAccess access = this.builder.createPlatformForReviewOnly(platform.getPlatform()).openDataEntry(entry(recording),
                        platform.getProperties()))
                {
                    assertTrue(name, access.isFrameAvailable(shown.getFrameId()));
                }
                // The platform's own recording file is deleted once it has been saved elsewhere.
                assertTrue(platform.deleteAcquisitionFile());

                final File export = this.tmp.newFolder();
                platform.exportVisualizationDataWithInfo(export);
                // HAL_frame.bin must be exactly one frame of the displayed frame's size.
                assertEquals(name, shown.getFrameSize(), new File(export, "HAL_frame.bin").length());
                assertTrue(name, new File(export, "HAL_settings.bin").exists());
                final File autotest = new File(export, "autotest_results.csv");
                // autotest_results.csv must exist for AUTOTEST and for no other category.
                assertEquals(name, category == EnumFirmwareCategory.AUTOTEST, autotest.exists());
                if (autotest.exists())
                {
                    // Lines are semicolon separated; the first line is a header, which the check
                    // below skips. The first fields that follow must be only DDR_1 and HT, in that
                    // order.
                    final List<String> lines = Files.readAllLines(autotest.toPath());
                    assertTrue(lines.contains("DDR_1;2;DDR bank 1;1;Data bus errors;0;count;PASS"));
                    // the groups enabled only
                    assertEquals(Arrays.asList("DDR_1", "HT"), lines.stream().skip(1).map(line -> line.split(";")[0]).distinct().collect(Collectors.toList()));
                }
                // Each category is closed before the next one is opened on the same platform.
                platform.closeFirmware();
            }
            // The platform is closed after its last category, and the next index creates a new
            // one.
            platform.close();
        }
    }

    /** A PRF changed during the acquisition: the frames then carry the new settings id. */
    @Test
    public void partialSettingsAreSentDuringAcquisition() throws Exception
    {
        final IPlatform platform = create(2);
        platform.openFirmware(EnumFirmwareCategory.STANDARD);
        platform.updateFullSettings(settings(platform, EnumFirmwareCategory.STANDARD));
        platform.startAcquisition();
        frame(platform, 0, -1);
        // The stub answers 1 for the salvo index and 0.004 for the PRF; any other method of the
        // interface answers null.
        platform.updatePartialSettings(Collections.singletonList(Firmwares.stub(IPartialSettingsPRF.class, "getSalvoIdx", 1, "getPRF", 0.004)));
        // Frames of minor id 1 must then appear, and they must carry major id 1.
        assertEquals(1, frame(platform, 1, -1).getSettingsMajorId());
        platform.close();
    }

    /** A legacy conv gain table that stops at 19 dB refuses the firmware, in group 1 as in group 0. */
    @Test
    public void shortConvGainTableOfGroup1RefusesTheFirmware() throws Exception
    {
        final IPlatform gekko = create(0);
        gekko.openFirmware(EnumFirmwareCategory.STANDARD);
        final ICalibrationManager calibration = gekko.getCalibrationManager();
        // Group 1's UT_GAIN table is replaced by 20 entries; the refusal below reports this
        // table's max as 19.0.
        assertTrue(calibration.setCalibrationTable(ICalibrationManager.Type.UT_GAIN, 1, () -> new double[20], true, 0));
        gekko.closeFirmware();
        try
        {
            // The refusal is checked when the firmware opens again, hence the close and reopen;
            // the message must name the conv gain of group 1.
            gekko.openFirmware(EnumFirmwareCategory.STANDARD);
            fail("channels 3 and 4 cannot reach 40 dB");
        }
        catch (final HALInternalException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("#14 Calibration Gain Conv #1 max value (19.0)"));
        }
        finally
        {
            // Group 1's table is reset in finally, whether or not the refusal came, before the
            // platform closes.
            calibration.resetCalibration(ICalibrationManager.Type.UT_GAIN, 1);
            gekko.close();
        }
    }

    /** Opens STANDARD; its settings at a 1 kHz timer */
    private static IFullSettingsData thousandHz(final IPlatform platform) throws Exception
    {
        platform.openFirmware(EnumFirmwareCategory.STANDARD);
        // The timer frequency is set to 1000 through a cast to Trigger, since the field is not
        // reachable on the settings' declared type.
        final FullSettingsDataGeneric settings = standard(paSalvo(0, 100));
        ((Trigger) settings.trigger).timerFrequency = 1000;
        return settings;
    }

    /** Free space before any recording; at 1 kHz the displayed ids never go back and the recorded ones rise. */
    @Test
    public void framesAreHandedOnInStreamOrder() throws Exception
    {
        // Built with explicitly named folders under the temporary root, on the GEKKO_EMU twin with
        // a 64x64 MUX.
        final IPlatform platform = this.builder.createPlatform(new File("hal"), new File(this.tmp.getRoot(), "real"), new File(this.tmp.getRoot(), "emu"),
                EnumPlatform.GEKKO_EMU, EnumMuxUS.MUX_64x64, Optional.empty());
        // Free space is checked before anything is recorded.
        assertTrue(platform.getStorageFreeSpace() > 0);
        platform.updateFullSettings(thousandHz(platform));
        platform.startAcquisition();
        platform.startRecording();
        // 500 polls at least 1 ms apart, each reading the newest displayed frame id.
        for (int i = 0, shown = -1; i < 500; i++, Thread.sleep(1))
        {
            final int id = frame(platform, 0, -1).getFrameId();
            // >= allows the same frame to be seen twice in a row but never an older one.
            assertTrue(id >= shown);
            shown = id;
        }
        platform.stopRecording();
        // The platform is closed before saving; the recording must still be savable after close.
        platform.close();
        final Path recording = this.tmp.newFile().toPath();
        assertTrue(platform.saveAcquisitionFileTo(entry(recording).getDataEntry()));
        try (IFrameAccess access = this.builder.createPlatformForReviewOnly(EnumPlatform.GEKKO_EMU).openDataEntry(entry(recording), platform.getProperties()))
        {
            // Each recorded id must be strictly greater than the one before, so no frame appears
            // twice or out of order.
            for (int i = 1; i < access.getAvailableFrameCount(); i++)
                assertTrue(access.getAvailableFrameId(i - 1) < access.getAvailableFrameId(i));
        }
    }

    /** A recording stopped on a full storage: the host sees it, and the next recording holds only its own frames. */
    @Test
    public void storageFullReachesTheHost() throws Exception
    {
        // A one-element array lets the anonymous subclass read a value the test changes later.
        final long[] free = { 0 };
        // A Gekko built directly, with getStorageFreeSpace overridden to answer free[0], which
        // starts at 0.
        final IPlatform platform = new PlatformGekko(new File("hal"), this.tmp.newFolder(), EnumMuxUS.MUX_64x64, true, new HCMSystem())
        {
            @Override
            public long getStorageFreeSpace()
            {
                return free[0];
            }
        };
        platform.updateFullSettings(thousandHz(platform));
        platform.startAcquisition();
        platform.startRecording();
        // Waits for a frame 20 ids past the first one seen while free space is 0, by which time
        // storage must be reported full.
        frame(platform, 0, frame(platform, 0, -1).getFrameId() + 20);
        assertTrue(platform.isStorageFull());
        platform.stopRecording();
        // 1L << 40 is 1,099,511,627,776, so free space is no longer the limit.
        free[0] = 1L << 40;
        // start is read before the second recording begins, so every frame of that recording has a
        // higher id.
        final int start = frame(platform, 0, -1).getFrameId();
        platform.startRecording();
        frame(platform, 0, start + 20);
        platform.stopRecording();
        assertFalse(platform.isStorageFull());
        platform.close();
        final Path recording = this.tmp.newFile().toPath();
        assertTrue(platform.saveAcquisitionFileTo(entry(recording).getDataEntry()));
        try (IFrameAccess access = this.builder.createPlatformForReviewOnly(EnumPlatform.GEKKO_EMU).openDataEntry(entry(recording), platform.getProperties()))
        {
            // The first saved frame is newer than start, so no frame of the stopped first
            // recording was kept.
            assertTrue(access.getAvailableFrameId(0) > start);
        }
    }

    /** Firmware refused, settings before a firmware, calibration and IO reached through the platform. */
    @Test
    public void firmwareCalibrationAndIOThroughThePlatform() throws Exception
    {
        final IPlatform mantis = create(1);
        try
        {
            // Mantis refuses ATFM with a HALInvalidValueException.
            mantis.openFirmware(EnumFirmwareCategory.ATFM);
            fail("Mantis has no ATFM firmware");
        }
        catch (final HALInvalidValueException expected)
        {
        }
        try
        {
            // Full settings with no firmware open are refused with a HALException.
            mantis.updateFullSettings(settings(mantis, EnumFirmwareCategory.STANDARD));
            fail("no firmware open");
        }
        catch (final HALException expected)
        {
        }
        // Mantis reports no IO group; Iguana reports 2 once STANDARD is open.
        assertEquals(0, mantis.getIOManager().getIOGroupCount());
        final IPlatform iguana = create(3);
        iguana.openFirmware(EnumFirmwareCategory.STANDARD);
        assertEquals(2, iguana.getIOManager().getIOGroupCount());
        try
        {
            // An input index of -1 makes the Iguana IO manager throw DPGen2Exception.
            iguana.getIOManager().getIOInputState(0, -1);
            fail("IO index -1");
        }
        catch (final DPGen2Exception expected)
        {
        }
        final ICalibrationManager calibration = iguana.getCalibrationManager();
        assertTrue(calibration.isCalibrated());
        // Iguana is calibrated, and the PA_GAIN table of group 0 holds 401 values.
        assertEquals(401, calibration.getCalibrationTable(ICalibrationManager.Type.PA_GAIN, 0).getData().length);
        iguana.close();
    }

    private byte[] exportedSettings(final IPlatform platform) throws Exception
    {
        // Every call exports into a new folder, so bytes from different calls can be compared.
        final File export = this.tmp.newFolder();
        platform.exportVisualizationDataWithInfo(export);
        return Files.readAllBytes(new File(export, "HAL_settings.bin").toPath());
    }

    /** A refused gain, partial (45 dB) or full (75 dB, gate moved), changes nothing; the next partial applies to the settings in force. */
    @Test
    public void refusedSettingsLeaveTheSettingsInForce() throws Exception
    {
        final IPlatform platform = create(0);
        platform.openFirmware(EnumFirmwareCategory.STANDARD);
        // The accepted salvo is kept, because its transducers are reused by the last partial.
        final Salvo accepted = paSalvo(0, 100);
        platform.updateFullSettings(standard(accepted));
        final byte[] sent = exportedSettings(platform);
        final Salvo loud = paSalvo(0, 100);
        // The loud salvo asks for 75 dB of analog gain and also moves gate 1; both refusals below
        // must throw HALInvalidValueRangeException.
        loud.analogicGainOnElementaryChannel = 75;
        ((Gate) loud.gates.get(1)).setDelay(0, 20);
        // Two refused updates: full settings with the loud salvo, and a partial gain of 45 dB with
        // numeric gains of 6 and 1. After each one, the exported settings must equal the accepted
        // ones byte for byte.
        for (final Runnable refused : Arrays.<Runnable>asList(() -> platform.updateFullSettings(standard(loud)), () -> platform.updatePartialSettings(
                Collections.singletonList(Firmwares.stub(IPartialSettingsGain.class, "getAnalogicGainOnElementaryChannel", 45.0,
                        "getFirstNumericGainOnSum", 6.0, "getSecondNumericGainOnSum", 1.0)))))
        {
            try
            {
                refused.run();
                fail("accepted");
            }
            catch (final HALInvalidValueRangeException expected)
            {
            }
            assertArrayEquals(sent, exportedSettings(platform));
        }
        // A UT partial with a PRF of 0.001 and the accepted salvo's own transducers.
        platform.updatePartialSettings(Collections.singletonList(Firmwares.stub(IPartialSettingsUT.class, "getPRF", 0.001,
                "getTransducerEmission", accepted.transducerEmission, "getTransducerReception", accepted.transducerReception)));
        // The exported settings still equal the accepted ones byte for byte after this partial.
        assertArrayEquals(sent, exportedSettings(platform));
        platform.close();
    }
}
