package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics.EnumShotType;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Frames streamed by the instrument stand-in, read back through FrameCharacterizer.
 */
public class StreamTest
{
    private final IDataProvider dp = new GekkoDataProvider("hal");
    private final ByteBuffer ring = ByteBuffer.allocateDirect(1 << 16).order(ByteOrder.nativeOrder());

    @After
    public void close()
    {
        dp.stopAcquisition();
        dp.endStream();
        dp.closeSession();
    }

    /**
     * Settings buffer with the fixed places of README: ids 5/7, version 13, the data slot after the
     * 88-byte header, the footer, the timer trigger (period in ms).
     */
    private static ByteBuffer settings(final int dataSize, final int footerAddress, final int frameSize, final int periodMs)
    {
        final ByteBuffer b = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        b.putShort(0, (short) 5).putShort(2, (short) 7).putShort(4, (short) 13).putInt(8, frameSize);
        b.putInt(20, 88).putInt(24, dataSize).putInt(28, footerAddress).putInt(32, frameSize - footerAddress);
        b.putInt(48, periodMs);
        return b;
    }

    /** Starts a stream, triggers count frames and returns copies of them */
    private ByteBuffer[] stream(final int slot, final ByteBuffer settings, final int count)
    {
        dp.openSession(FwGroup.Applicative, slot);
        assertTrue(dp.updateSettings(settings, 0, settings.capacity(), null, 0, 0));
        assertTrue(dp.beginStream(ring));
        assertTrue(dp.startAcquisition());
        for (int i = 0; i < count; i++)
        {
            assertTrue(dp.triggerAcquisition());
        }
        assertEquals(count, dp.checkStream());
        final ByteBuffer[] frames = new ByteBuffer[count];
        for (int i = 0; i < count; i++)
        {
            final int offset = dp.updateStream(i == 0 ? 0 : 1);
            frames[i] = ByteBuffer.allocateDirect(settings.getInt(8)).order(ByteOrder.nativeOrder());
            for (int j = 0; j < frames[i].capacity(); j++)
            {
                frames[i].put(j, ring.get(offset + j));
            }
        }
        return frames;
    }

    @Test
    public void standardFramesCarryTheSettingsIdsAndAMovingEcho()
    {
        // 22 + one gate shot of 100 samples (42 + 200), footer 6 + 4 padding
        final ByteBuffer[] frames = stream(1, settings(264, 352, 360, 1000), 2);
        final IFrameCharacteristics first = FrameCharacterizer.characterizeFrame(frames[0]);
        final IFrameCharacteristics second = FrameCharacterizer.characterizeFrame(frames[1]);
        assertEquals(1, second.getFrameId() - first.getFrameId());
        assertEquals(5, first.getSettingsMajorId());
        assertEquals(7, first.getSettingsMinorId());
        assertEquals(EnumShotType.GATE, first.getShotType(0));
        assertEquals(100, first.getSampleCount(0, 0));
        assertEquals(1f, first.extractFwFrameDuration(view(frames[0], first.getFrameStatisticsDataAddress(), 4)), 0);
        assertNotEquals(peakSample(first, frames[0]), peakSample(second, frames[1]));
    }

    @Test
    public void tfmFramesCarryAnImageWithAMovingEcho()
    {
        // 22 + one 16 x 8 image (28 + 256)
        final ByteBuffer[] frames = stream(2, settings(306, 394, 400, 1000), 2);
        final int[] peaks = new int[2];
        for (int f = 0; f < 2; f++)
        {
            final IFrameCharacteristics frame = FrameCharacterizer.characterizeFrame(frames[f]);
            assertEquals(EnumShotType.TFM, frame.getShotType(0));
            assertEquals(16, frame.getTfmColumnCount(0, 0));
            assertEquals(8, frame.getTfmRowCount(0, 0));
            final ByteBuffer pixels = view(frames[f], frame.getPixelDataAddress(0, 0), frame.getPixelDataSize(0, 0));
            for (int i = 0; i < 128; i++)
            {
                peaks[f] = frame.extractTfmPixelValue(0, 0, pixels, i % 16, i / 16) > frame.extractTfmPixelValue(0, 0, pixels, peaks[f] % 16, peaks[f] / 16) ? i : peaks[f];
            }
        }
        assertNotEquals(peaks[0], peaks[1]);
    }

    @Test
    public void autotestFrameResultsAreCheckedAgainstTheTestsDescription() throws Exception
    {
        // the board's results: DDR_0, DDR_1 (one each), HT (two): 28 + 10 + 10 + 16
        final ByteBuffer frame = stream(1, settings(0, 152, 160, 1000), 1)[0];
        final File description = File.createTempFile("testsDescription", ".csv");
        final File results = File.createTempFile("autotest_results", ".csv");
        Files.write(description.toPath(), Arrays.asList("# group;testId;description;resultId;resultDescription;dataType;min;max;validMin;validMax;unit",
                "DDR_0;1;DDR 0;0;errors;int32;0;100;0;0;-", "HT;13;High voltage;0;HT+;int32;0;200;100;130;V",
                "HT;13;High voltage;1;HT-;int32;0;200;119;130;V"));
        assertTrue(DataProviderAPINative.getInstance().exportFrameAutoTestResults(frame, description.getPath(), results.getPath()));
        final List<String> lines = Files.readAllLines(results.toPath());
        assertEquals(Arrays.asList("DDR_0;1;DDR 0;0;errors;0;-;PASS", "DDR_1;;;0;;0;;FAIL", "HT;13;High voltage;0;HT+;120;V;PASS",
                "HT;13;High voltage;1;HT-;118;V;FAIL"), lines.subList(1, lines.size()));
        frame.putInt(84, 0);
        assertFalse(DataProviderAPINative.getInstance().exportFrameAutoTestResults(frame, description.getPath(), results.getPath()));
    }

    private static ByteBuffer view(final ByteBuffer frame, final int address, final int size)
    {
        final ByteBuffer b = frame.duplicate();
        b.position(address).limit(address + size);
        return b.slice().order(frame.order());
    }

    private static int peakSample(final IFrameCharacteristics frame, final ByteBuffer buffer)
    {
        final ByteBuffer data = view(buffer, frame.getSignalGateDataAddress(0, 0, 0, 1), frame.getSignalGateDataSize(0, 0, 0, 1));
        int peak = 0;
        for (int i = 0; i < frame.getSampleCount(0, 0); i++)
        {
            peak = frame.extractGateSignalValue(0, 0, 0, 1, data, i) > frame.extractGateSignalValue(0, 0, 0, 1, data, peak) ? i : peak;
        }
        return peak;
    }
}
