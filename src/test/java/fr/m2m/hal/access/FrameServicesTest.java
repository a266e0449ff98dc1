/*
 * Exercises the platform frame services on recorded entries held in temporary files. Frames are
 * built by TestFrames in version 13, type 0 layout, and each carries its id both in the header and
 * as the peak value of its only shot. Each test writes one or more entries, then calls one
 * service: open (listing, whole or partial reads, peak extraction), merge (id renumbering), or
 * generate (keeping a subset). It then checks ids, sizes and bytes against frames rebuilt with the
 * same arguments. Opening an entry whose second frame has a corrupted first word must throw
 * HALInvalidDataException.
 */
package fr.m2m.hal.access;

import static fr.m2m.hal.access.TestFrames.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.exceptions.HALInvalidDataException;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericFrameServices;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Review of recorded entries through the frame services the review-only platform gives.
 */
public class FrameServicesTest
{
    /**
     * Each call to entry() takes a new file from this folder, so tests never share files, and
     * JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IPlatformFrameServices services = new PlatformGekkoGenericFrameServices();

    /** Firmware frame with one gate shot: peak value = id, signalLength samples */
    private static ByteBuffer frame(final int id, final int signalLength)
    {
        // The data slot holds one shot with two gate 1 blocks: a peak block holding id, and a
        // signal block of signalLength zero samples. Each sample adds two bytes, so signalLength
        // controls frame size, e.g. 40 samples give a frame 72 bytes larger than 4 samples.
        final byte[] data = slot().w(fwShot(0, 8, 10, null, fwBlock(1, 1, -1, peakData(0x02, 0, 0, id)),
                                            fwBlock(1, 1, -1, signalData(0, signalLength, new int[signalLength])))).bytes();
        // No FMC or software section; the id lands at header offset 12, after the 4-byte magic,
        // version, type and the total size.
        return TestFrames.frame(13, 0, id, data, new byte[0], new byte[0]);
    }

    /**
     * Frames are written back to back in argument order; with no frames the file is empty, which
     * the merge test uses as its target.
     */
    private FileEntry entry(final ByteBuffer... frames) throws IOException
    {
        return new FileEntry(folder.newFile().toPath(), frames);
    }

    private static List<Integer> ids(final IFrameAccess access)
    {
        final List<Integer> ids = new ArrayList<>();
        // Ids are collected by index, so the list keeps the order in which the access reports
        // frames.
        for (int i = 0; i < access.getAvailableFrameCount(); i++)
        {
            ids.add(access.getAvailableFrameId(i));
        }
        return ids;
    }

    @Test
    public void entryIsReviewedFrameByFrame() throws IOException
    {
        // Kept aside so the frame read back can be compared with the exact bytes written.
        final ByteBuffer second = frame(6, 4);
        try (IFrameAccess access = services.openDataEntry(entry(frame(5, 4), second, frame(7, 4)), null))
        {
            assertEquals(13, access.getFrameVersion());
            assertEquals(Arrays.asList(5, 6, 7), ids(access));
            assertTrue(access.isFrameAvailable(7));
            assertFalse(access.isFrameAvailable(8));
            final int size = (int) access.getFrameInfo().getFrameSize(6);
            assertEquals(second.limit(), size);

            // The 16 spare bytes show that readFrame sets the limit to the frame size rather than
            // filling the capacity.
            final ByteBuffer buffer = access.allocateBuffer(size + 16);
            access.readFrame(6, buffer);
            assertEquals(size, buffer.limit());
            // ByteBuffer.equals compares the bytes from position to limit, so this also checks
            // that the read leaves position at 0.
            assertEquals(second, buffer);
            // Offset 12 holds the header id, so the four bytes read from frame 7 decode to 7; the
            // reused buffer's limit shrinks to 4.
            access.readFramePart(7, 12, 4, buffer);
            assertEquals(4, buffer.limit());
            assertEquals(7, buffer.getInt(0));

            // Re-read because the partial read replaced the buffer content and limit.
            access.readFrame(6, buffer);
            final IFrameExtractor extractor = access.createFrameExtractor();
            final ByteBuffer peak = ByteBufferTools.subBufferView(buffer, extractor.getPeakGateDataAddress(0, 0, 1),
                                                                  extractor.getPeakGateDataSize(0, 0, 1));
            // Peak value 6 is the id that frame(6, 4) stored in its peak block.
            assertEquals(6f, extractor.extractGatePeakValue(0, 0, 1, peak), 0f);
        }
    }

    /** Frames of the second entry are smaller than those of the first, read in the same buffer. */
    @Test
    public void entriesAreMergedWithIdsRenumbered() throws IOException
    {
        final FileEntry first = entry(frame(0, 40), frame(1, 40));
        final FileEntry second = entry(frame(0, 2), frame(3, 2));
        final FileEntry merged = entry();
        final List<IHAL.IMergeInput> inputs = Arrays.asList(() -> first, () -> second);

        final IHAL.IMergeResult result = services.mergeDataEntries(merged, inputs, null);

        assertTrue(result.isMergeOk());
        // The first entry keeps ids 0 and 1; the second is shifted to start after 1, so 0 becomes
        // 2 and 3 becomes 5, keeping its gap.
        assertEquals(1, result.getLastFrameId(first));
        assertEquals(2, result.getFirstFrameId(second));
        assertEquals(5, result.getLastFrameId(second));
        // The merged file is exactly the sum of the four frames, so merging adds no bytes.
        assertEquals(2 * frame(0, 40).limit() + 2 * frame(0, 2).limit(), Files.size(merged.path));
        try (IFrameAccess access = services.openDataEntry(merged, null))
        {
            assertEquals(Arrays.asList(0, 1, 2, 5), ids(access));
            final ByteBuffer buffer = access.allocateBuffer(frame(0, 2).limit());
            access.readFrame(5, buffer);
            final ByteBuffer expected = frame(3, 2);
            // Only the header id at offset 12 differs from the source frame 3.
            expected.putInt(12, 5);
            assertEquals(expected, buffer);
        }
    }

    /** Frames of one entry differ in size (as in a merged entry): each is read with its own size. */
    @Test
    public void subsetOfFramesIsKept() throws IOException
    {
        final FileEntry entry = entry(frame(5, 4), frame(6, 2), frame(7, 40));
        try (IFrameAccess access = services.openDataEntry(entry, null))
        {
            // Reported size is frame 7's own size, not that of the first frame.
            assertEquals(frame(7, 40).limit(), access.getFrameInfo().getFrameSize(7));
        }

        // Returns true and rewrites the entry's own file, dropping frame 5.
        assertTrue(services.generateNewDataEntries(entry, new HashSet<>(Arrays.asList(6, 7)), null));

        // Kept frames stay in file order with their ids unchanged.
        final ByteBuffer expected = ByteBuffer.allocate(frame(6, 2).limit() + frame(7, 40).limit()).put(frame(6, 2)).put(frame(7, 40));
        assertArrayEquals(expected.array(), Files.readAllBytes(entry.path));
    }

    /** A recording cut short in its last frame: the limit marks the bytes the entry holds of it. */
    @Test
    public void frameCutShortIsReadUpToTheEntryEnd() throws IOException
    {
        final ByteBuffer last = frame(6, 4);
        // FileEntry writes only up to the limit, so the file ends 8 bytes into the last frame.
        last.limit(last.limit() - 8);
        try (IFrameAccess access = services.openDataEntry(entry(frame(5, 4), last), null))
        {
            final ByteBuffer buffer = access.allocateBuffer(last.capacity());
            access.readFrame(6, buffer);
            // The read stops at the file end, giving 8 bytes less than the allocated capacity.
            assertEquals(last.limit(), buffer.limit());
        }
    }

    @Test(expected = HALInvalidDataException.class)
    public void frameWithBadMagicIsRefused() throws IOException
    {
        final ByteBuffer bad = frame(6, 4);
        // The first int of the second frame is the magic word; opening fails before any read.
        bad.putInt(0, 0x12345678);
        services.openDataEntry(entry(frame(5, 4), bad), null);
    }
}
