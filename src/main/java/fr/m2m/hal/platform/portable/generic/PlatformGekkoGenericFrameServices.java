/*
 * Opens capture data entries, merges several entries into one with renumbered frame ids, and
 * rewrites an entry so that it keeps only chosen frames. Merging streams every source frame in
 * order into a fresh destination, overwriting the frame id in each header with a running offset,
 * and MergeResult records the id range each source received. generateNewDataEntries first scans
 * for frames not requested; only if some exist does it copy the kept frames to a temp file and
 * then copy that file back over the entry.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.cea.impact.core.utils.io.ImpactIOUtils;
import fr.m2m.capture.Pair;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.access.CaptureFrameAccess;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlatformGekkoGenericFrameServices implements IPlatformFrameServices {

    public IFrameAccess openDataEntry(final IImpactDataEntry impactDataEntry, final IGeneralPlatformProperties platformProperties) throws IOException {
        return new CaptureFrameAccess(impactDataEntry, platformProperties);
    }

    public IHAL.IMergeResult mergeDataEntries(final IImpactDataEntry dstImpactDataFile, final Iterable<IHAL.IMergeInput> mergeInput, final IGeneralPlatformProperties platformProperties) throws IOException {
        final MergeResult mergeResult = new MergeResult();
        ByteBuffer frameBuffer = null;

        // The destination is removed first so the merged output does not start from the bytes of
        // an earlier file.
        if (dstImpactDataFile.getDataEntry().exists()) {
            dstImpactDataFile.getDataEntry().delete();
        }

        try (final WritableByteChannel dstDataFileChannel = dstImpactDataFile.getDataEntry().createBinary()) {
            // First id given to the current source; it grows by each source's highest id plus one.
            int frameIdOffset = 0;

            for (final IHAL.IMergeInput input : mergeInput) {
                final IImpactDataEntry srcDataFile = input.getFile();
                try (final CaptureFrameAccess frameAccess = new CaptureFrameAccess(srcDataFile, platformProperties)) {
                    // Starts at 0, so a source with no frames still moves the offset on by one.
                    int maxFrameId = 0;
                    for (int i = 0; i < frameAccess.getAvailableFrameCount(); i++) {
                        final int frameId = frameAccess.getAvailableFrameId(i);

                        maxFrameId = Math.max(maxFrameId, frameId);
                        final int frameSize = (int) frameAccess.getFrameInfo().getFrameSize(frameId);
                        // One buffer is reused across all frames and sources and is reallocated
                        // only when a frame is larger than its capacity; clear resets position and
                        // limit for the next read.
                        if ((frameBuffer == null) || (frameBuffer.capacity() < frameSize)) {
                            frameBuffer = frameAccess.allocateBuffer(frameSize);
                        } else {
                            frameBuffer.clear();
                        }

                        frameAccess.readFrame(frameId, frameBuffer);
                        // The id's place in the header depends on each source's frame version. The
                        // absolute putInt leaves the position unchanged, so the write below still
                        // sends the whole frame; e.g. offset 10 and frame 3 store 13.
                        final int position = FrameCharacterizer.positionFrameIdFromHeader(frameAccess.getFrameVersion());
                        frameBuffer.putInt(position, frameIdOffset + frameId);
                        dstDataFileChannel.write(frameBuffer);
                    }

                    mergeResult.addSrcDataFile(srcDataFile, frameIdOffset, frameIdOffset + maxFrameId);

                    // next file must starts with frame id following the last frame of the previous file
                    frameIdOffset += (maxFrameId + 1);
                }
            }

            return mergeResult;
        }
    }

    /**
     * Maps each source entry to its first and last merged id; asking for an entry that was not
     * merged gives a null pair, so the getters throw NullPointerException.
     */
    private static class MergeResult implements IHAL.IMergeResult {

        private final Map<IImpactDataEntry, Pair<Integer, Integer>> frameIdMap;

        public MergeResult() {
            this.frameIdMap = new HashMap<>();
        }

        public void addSrcDataFile(final IImpactDataEntry srcDataFile, final int frirstFrameId, final int lastFrameId) throws IOException {
            this.frameIdMap.put(srcDataFile, Pair.of(frirstFrameId, lastFrameId));
        }

        public int getFirstFrameId(final IImpactDataEntry srcFile) {
            return this.frameIdMap.get(srcFile).getFirst();
        }

        public int getLastFrameId(final IImpactDataEntry srcFile) {
            return this.frameIdMap.get(srcFile).getSecond();
        }

        public boolean isMergeOk() {
            return true;
        }

    }

    public boolean generateNewDataEntries(final IImpactDataEntry impactDataEntry, final Set<Integer> frameIds, final IGeneralPlatformProperties platformProperties) throws IOException {
        // A null argument returns false and leaves the entry untouched.
        if ((frameIds == null) || (impactDataEntry == null)) {
            return false;
        }

        // Ids present in the entry but absent from frameIds; requested ids that the entry lacks
        // are ignored.
        final Set<Integer> badFrameIds = new HashSet<>();
        try (final CaptureFrameAccess frameAccess = new CaptureFrameAccess(impactDataEntry, platformProperties)) {
            for (int i = 0; i < frameAccess.getAvailableFrameCount(); i++) {
                final int frameId = frameAccess.getAvailableFrameId(i);
                if (!frameIds.contains(frameId)) {
                    badFrameIds.add(frameId);
                }
            }
        }

        // Nothing to drop, so the entry is not rewritten.
        if (badFrameIds.isEmpty()) {
            return true;
        }

        ByteBuffer frameBuffer = null;
        // SYNC on open plus force(true) below put the kept frames on disk before they are copied
        // back.
        final Path fileToCreatePath = Files.createTempFile(null, "data_tmp.bin");
        try (final FileChannel dstDataFileChannel = FileChannel.open(fileToCreatePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC)) {
            // The entry is reopened for a second pass because the first access was closed after
            // the scan.
            try (final CaptureFrameAccess frameAccess = new CaptureFrameAccess(impactDataEntry, platformProperties)) {
                for (int i = 0; i < frameAccess.getAvailableFrameCount(); i++) {
                    final int frameId = frameAccess.getAvailableFrameId(i);
                    if (!badFrameIds.contains(frameId)) {

                        final int frameSize = (int) frameAccess.getFrameInfo().getFrameSize(frameId);
                        if ((frameBuffer == null) || (frameBuffer.capacity() < frameSize)) {
                            // A heap buffer defaults to big-endian, so native order is set
                            // explicitly; unlike merging, the header id is not rewritten.
                            frameBuffer = ByteBuffer.allocate(frameSize);
                            frameBuffer.order(ByteOrder.nativeOrder());
                        } else {
                            frameBuffer.clear();
                        }

                        frameAccess.readFrame(frameId, frameBuffer);

                        dstDataFileChannel.write(frameBuffer);
                    }
                }
            }
            dstDataFileChannel.force(true);
        }

        // The temp file replaces the entry's content and is deleted only after the copy succeeds.
        ImpactIOUtils.copyStream(fileToCreatePath.toFile(), impactDataEntry.getDataEntry());
        Files.deleteIfExists(fileToCreatePath);

        return true;
    }

}
