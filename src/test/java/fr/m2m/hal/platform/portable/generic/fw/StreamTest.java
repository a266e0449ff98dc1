/*
 * Drives the platform's data provider end to end. Each test opens a flash slot or the autotest
 * group, sends generated settings, triggers acquisitions into a native-order ring and copies the
 * frames out. The copies are then decoded with FrameCharacterizer or with the native autotest
 * export. stream() is the single path from settings to frame copies, and view() cuts
 * header-addressed windows out of a copy. close() undoes the session after every test, in the
 * reverse order of stream(). The same ring serves both stream calls of the first test, and the
 * copies keep those frames apart.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics.EnumShotType;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Frames the instrument stand-in streams for the settings of Iguana's generators, read back through
 * FrameCharacterizer.
 */
public class StreamTest
{
    /**
     * A fresh folder per test receives the autotest results file, and JUnit deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One firmware set serves every stream call of a test; its data provider is the one close()
     * shuts down.
     */
    private final Firmwares iguana = Firmwares.iguana();
    /**
     * A 1 MiB (1 << 20 bytes) direct buffer handed to beginStream. It uses native order because
     * frame headers and values are read from it and its copies with getInt.
     */
    private final ByteBuffer ring = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.nativeOrder());

    /**
     * Runs after each test, pass or fail, and reverses stream(): acquisition stops before the
     * stream ends, and the stream ends before the session closes.
     */
    @After
    public void close()
    {
        iguana.dataProvider.stopAcquisition();
        iguana.dataProvider.endStream();
        iguana.dataProvider.closeSession();
    }

    /**
     * Opens a flash slot, sends the settings (ids 1, minor), starts, triggers count frames and
     * returns copies of them.
     */
    static ByteBuffer[] stream(final Firmwares platform, final FwGroup group, final int slot, final EnumFirmwareCategory category,
            final IFullSettingsData data, final int minor, final int count, final ByteBuffer ring)
    {
        final IDataProvider dp = platform.dataProvider;
        // The session on the given firmware group and slot must be open before settings are
        // generated and sent.
        dp.openSession(group, slot);
        final ISettingsGeneratorPortable generator = platform.support(category).getSettingsGenerator();
        // configure() takes the full settings first; updateSettings then stamps major id 1 and the
        // caller's minor, which the frames carry back.
        generator.configure(data);
        generator.updateSettings((short) 1, (short) minor);
        // Streaming begins only once settings are in place; each trigger asks for one frame, so
        // count triggers should give count frames.
        assertTrue(dp.beginStream(ring));
        assertTrue(dp.startAcquisition());
        for (int i = 0; i < count; i++)
        {
            assertTrue(dp.triggerAcquisition());
        }
        // Checks that at least count frames are ready before any is read.
        assertTrue(dp.checkStream() >= count);
        final ByteBuffer[] frames = new ByteBuffer[count];
        for (int i = 0; i < count; i++)
        {
            // The first call passes 0 and later ones 1. The returned value is the frame's byte
            // offset in ring, and the int 8 bytes into the frame gives its total size, used as the
            // copy's capacity.
            final int offset = dp.updateStream(i == 0 ? 0 : 1);
            frames[i] = ByteBuffer.allocateDirect(ring.getInt(offset + 8)).order(ByteOrder.nativeOrder());
            // The duplicate has its own position and limit, so ring's are untouched, and put
            // copies exactly capacity bytes. clear() rewinds the copy so decoders start at byte 0.
            // The casts are needed where Buffer.position returns Buffer.
            frames[i].put((ByteBuffer) ring.duplicate().position(offset).limit(offset + frames[i].capacity())).clear();
        }
        return frames;
    }

    static ByteBuffer view(final ByteBuffer frame, final int address, final int size)
    {
        // Returns size bytes from address, re-indexed from 0; for example, view(f, 40, 4) reads
        // bytes 40..43 as indexes 0..3. The order is set again because duplicate and slice start
        // big-endian, while frames are native order.
        return ((ByteBuffer) frame.duplicate().position(address).limit(address + size)).slice().order(frame.order());
    }

    @Test
    public void standardAndTfmFramesCarryTheSettingsIdsAndAMovingEcho()
    {
        final ByteBuffer[] standard = stream(iguana, FwGroup.Applicative, 8, EnumFirmwareCategory.STANDARD,
                SettingsGeneratorsTest.standard(SettingsGeneratorsTest.paSalvo(3, 100)), 2, 2, ring);
        final IFrameCharacteristics[] frames = { FrameCharacterizer.characterizeFrame(standard[0]), FrameCharacterizer.characterizeFrame(standard[1]) };
        // Consecutive triggers give consecutive frame ids, and the ids match what stream passed:
        // major 1, minor 2.
        assertEquals(1, frames[1].getFrameId() - frames[0].getFrameId());
        assertEquals(1, frames[0].getSettingsMajorId());
        assertEquals(2, frames[0].getSettingsMinorId());
        assertEquals(EnumShotType.GATE, frames[0].getShotType(0));
        // timer trigger at 50 Hz
        assertEquals(0.02f, frames[0].extractFwFrameDuration(view(standard[0], frames[0].getFrameStatisticsDataAddress(), 4)), 1e-6);
        // peaks[f] ends as the index of the largest sample of the chosen gate signal in frame f.
        // The search starts at index 0, and the strict > keeps the earlier index on a tie.
        final int[] peaks = new int[2];
        for (int f = 0; f < 2; f++)
        {
            final ByteBuffer data = view(standard[f], frames[f].getSignalGateDataAddress(0, 0, 0, 1), frames[f].getSignalGateDataSize(0, 0, 0, 1));
            for (int i = 0; i < frames[f].getSampleCount(0, 0); i++)
            {
                peaks[f] = frames[f].extractGateSignalValue(0, 0, 0, 1, data, i) > frames[f].extractGateSignalValue(0, 0, 0, 1, data, peaks[f]) ? i : peaks[f];
            }
        }
        // The two frames peak at different sample indexes, so the echo is not frozen between
        // shots.
        assertNotEquals(peaks[0], peaks[1]);

        // A TFM salvo is added to default standard settings and streamed from slot 9 with minor 3;
        // the 57 passed to tfmSalvo reappears below as the row count.
        final FullSettingsDataGeneric tfm = SettingsGeneratorsTest.standard();
        tfm.salvoes.add(SettingsGeneratorsTest.tfmSalvo(8, 57));
        final ByteBuffer[] images = stream(iguana, FwGroup.Applicative, 9, EnumFirmwareCategory.TFM, tfm, 3, 2, ring);
        for (int f = 0; f < 2; f++)
        {
            final IFrameCharacteristics frame = FrameCharacterizer.characterizeFrame(images[f]);
            assertEquals(3, frame.getSettingsMinorId());
            assertEquals(25, frame.getTfmColumnCount(0, 0));
            assertEquals(57, frame.getTfmRowCount(0, 0));
            final ByteBuffer pixels = view(images[f], frame.getPixelDataAddress(0, 0), frame.getPixelDataSize(0, 0));
            // The flat index walks the 25 x 57 image row by row: column i % 25, row i / 25, so i =
            // 30 is column 5 of row 1.
            for (int i = 0; i < 25 * 57; i++)
            {
                peaks[f] = frame.extractTfmPixelValue(0, 0, pixels, i % 25, i / 25) > frame.extractTfmPixelValue(0, 0, pixels, peaks[f] % 25, peaks[f] / 25) ? i : peaks[f];
            }
        }
        assertNotEquals(peaks[0], peaks[1]);
    }

    @Test
    public void autotestFrameResultsAreCheckedAgainstTheTestsDescription() throws Exception
    {
        final FullSettingsDataAutotest settings = new FullSettingsDataAutotest();
        // Enabling every GroupTest value makes the autotest frame carry results for all groups.
        for (final GroupTest group : GroupTest.values())
        {
            settings.enableTest(group);
        }
        final ByteBuffer frame = stream(iguana, FwGroup.AutoTest, 0, EnumFirmwareCategory.AUTOTEST, settings, 0, 1, ring)[0];
        final File description = new File(iguana.fwRoot(EnumFirmwareCategory.AUTOTEST), "testsDescription.csv");
        final File results = tmp.newFile();
        // The native export matches the frame's results against the description CSV and writes one
        // line per result into the temp file, returning true on success.
        assertTrue(DataProviderAPINative.getInstance().exportFrameAutoTestResults(frame, description.getPath(), results.getPath()));
        List<String> lines = Files.readAllLines(results.toPath());
        // 22 lines, the first a header, hence skip(1) before requiring PASS at the end of each
        // result line.
        assertEquals(22, lines.size());
        assertEquals("AFE_1;8;Front end 1;1;Offset;-9;LSB;PASS", lines.get(11));
        assertEquals("HT;13;High voltage;1;PA tension;120.5;V;PASS", lines.get(19));
        assertTrue(lines.stream().skip(1).allMatch(line -> line.endsWith(";PASS")));

        // AFE_1 offset out of its validity range (-64..64)
        final int afe1 = frame.getInt(80) + 28 + 4 * 8 + 6 * 10;
        assertEquals(-9, frame.getInt(afe1 + 2));
        // Writing 65 into the copy and exporting again still succeeds, but the line's value and
        // verdict change.
        frame.putInt(afe1 + 2, 65);
        assertTrue(DataProviderAPINative.getInstance().exportFrameAutoTestResults(frame, description.getPath(), results.getPath()));
        lines = Files.readAllLines(results.toPath());
        assertEquals("AFE_1;8;Front end 1;1;Offset;65;LSB;FAIL", lines.get(11));

        // Zeroing the int at byte 84 makes the export itself fail, not just a verdict.
        frame.putInt(84, 0);
        assertFalse(DataProviderAPINative.getInstance().exportFrameAutoTestResults(frame, description.getPath(), results.getPath()));
    }
}
