/*
 * Drives the acquisition engine's frame buffers through their life. A FrameGeneratorPool hands out
 * and recycles native-order buffers of one size, FramePool queues them, and FrameLocker and
 * ConcurrentFrame hold them and give them back. HealthMonitor watches free memory and three
 * queues, and SSDWriter drains the write queue to a file. The monitor is built over Iguana
 * properties and an HCMSystem whose free memory is the freeKb field, so tests steer memory by
 * assigning freeKb. JUnit builds a new instance per test, so each test starts with empty pools.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.generic.ConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.resources.IEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Frame pools and holders, health monitor and recording, with Iguana's limits (reserve 256 MB, FIFOs
 * 512, 512 and 1024 MB).
 */
public class AcquisitionEngineTest
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** Free physical memory the system service reports (KB) */
    private long freeKb = 1 << 30;
    /**
     * Handed to the health monitor in this order; toWrite is also the SSD writer's input queue.
     */
    private final FramePool unprocessed = new FramePool();
    private final FramePool processed = new FramePool();
    private final FramePool toWrite = new FramePool();
    private final HealthMonitor health;
    private final FrameGeneratorPool generator;

    public AcquisitionEngineTest()
    {
        final PlatformIguanaProperties properties = new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false);
        properties.load(new File("hal/PlatformPortable/Gen2/Iguana/platform.properties"));
        // The override reads freeKb on each call, so later assignments take effect without
        // rebuilding the monitor.
        health = new HealthMonitor(unprocessed, processed, toWrite, new HCMSystem()
        {
            @Override
            public long getAvailablePhysicalMemorySize()
            {
                return freeKb;
            }
        }, properties);
        // The generator asks the health monitor before allocating, as the out-of-memory case below
        // shows.
        generator = new FrameGeneratorPool(health);
    }

    @Test
    public void framesMoveThroughPoolsAndHolders() throws Exception
    {
        generator.initializeFrameSize(16);
        final ByteBuffer a = generator.getNewFrame();
        assertEquals(ByteOrder.nativeOrder(), a.order());
        a.position(5);
        // Giving a buffer back resets its position, and the next request reuses it instead of
        // allocating.
        generator.setFrameAsAvailable(a);
        assertSame(a, generator.getNewFrame());
        assertEquals(0, a.position());
        final ByteBuffer b = generator.getNewFrame();
        final ByteBuffer c = generator.getNewFrame();

        // newest kept only, the older one back to the generator
        final FrameLocker locker = new FrameLocker(generator);
        // Putting b pushes a back to the generator, so the generator holds 1 buffer, and get then
        // empties the locker.
        locker.put(a);
        locker.put(b);
        assertEquals(1, generator.size());
        assertSame(b, locker.get());
        assertTrue(locker.isEmpty());

        final FramePool fifo = new FramePool();
        // unpopFrame puts c at the head, so takeFrame returns it first while peekLastFrame sees
        // the tail b. popFrame then yields a and b in insertion order, and null once the pool is
        // empty.
        fifo.addFrame(a);
        fifo.addFrame(b);
        fifo.unpopFrame(c);
        assertSame(b, fifo.peekLastFrame());
        assertSame(c, fifo.takeFrame());
        assertSame(a, fifo.popFrame());
        assertSame(b, fifo.popFrame());
        assertNull(fifo.popFrame());

        final ConcurrentFrame shown = new ConcurrentFrame(generator);
        final ConcurrentFrame other = new ConcurrentFrame(generator);
        // Byte 42 at index 4 of c is index 0 of the view taken at offset 4 with length 8. The view
        // is read-only and keeps c's byte order.
        c.put(4, (byte) 42);
        shown.setFrame(c, true);
        shown.lockFrame();
        final ByteBuffer view = shown.getBufferView(4, 8);
        assertEquals(42, view.get(0));
        assertEquals(8, view.limit());
        assertTrue(view.isReadOnly());
        assertEquals(c.order(), view.order());
        // The move is made while the frame is locked; after unlocking, the source holds nothing
        // and the target holds c.
        shown.moveFrameTo(other);
        shown.unlockFrame();
        assertNull(shown.getFrame());
        assertSame(c, other.getFrame());
        other.moveFrameTo(fifo);
        assertSame(c, fifo.popFrame());
        other.setFrame(a, false);
        other.setFrame(b, true);
        other.releaseFrame();
        assertEquals(2, generator.size());

        // a new size drops the pooled buffers, and those of the former size given back afterwards
        generator.initializeFrameSize(32);
        assertEquals(0, generator.size());
        assertEquals(32, generator.getNewFrame().capacity());
        // c holds only 16 bytes, so after the resize to 32 it is dropped rather than pooled, and
        // the next frame is newly allocated at 32.
        generator.setFrameAsAvailable(c);
        assertEquals(32, generator.getNewFrame().capacity());
    }

    @Test
    public void healthMonitorDetectsMemoryAndFifoOverload() throws Exception
    {
        // reserve 262144 KB
        freeKb = 263_000;
        // Free memory of 263,000 KB is just above the reserve, so no overload is reported. A 1 MB
        // buffer (1024 KB) would leave 261,976 KB, below the reserve, so it is refused.
        assertFalse(health.memoryOverloadDetected());
        assertFalse(health.canAllocateNativeBuffer(1 << 20));
        generator.initializeFrameSize(1 << 20);
        // A buffer supplied from outside is handed out without allocating. The second request must
        // allocate, so it throws and leaves the pool empty.
        generator.setFrameAsAvailable(ByteBuffer.allocateDirect(1 << 20));
        generator.getNewFrame();
        try
        {
            generator.getNewFrame();
            fail("memory short");
        }
        catch (final HALOutOfMemoryException e)
        {
            assertEquals(0, generator.size());
        }
        // 262,000 KB is below the 262,144 KB reserve.
        freeKb = 262_000;
        assertTrue(health.memoryOverloadDetected());

        for (int i = 0; i < 3; i++)
        {
            unprocessed.addFrame(ByteBuffer.allocate(1));
        }
        // With 1-byte frames, the three queued frames are far under the limit. A maximum frame
        // count of 2 turns the same three frames into an overload. After the reset, 3 frames of
        // 1e9 bytes make 3e9 bytes, more than 2,147,483,647, so the assertion holds only if the
        // total is not computed in int.
        health.initialize(1);
        assertFalse(health.streamOverloadDetected());
        health.setMaxFrameCount(2);
        assertTrue(health.streamOverloadDetected());
        health.resetMaxFrameCount();
        // 3 GB queued: beyond 512 MB, though past the int range
        health.initialize(1_000_000_000);
        assertTrue(health.streamOverloadDetected());
    }

    @Test
    public void ssdWriterRecordsUntilTheStorageIsSpent() throws Exception
    {
        generator.initializeFrameSize(64);
        // room for 3 frames
        final IPlatform platform = (IPlatform) Proxy.newProxyInstance(IPlatform.class.getClassLoader(), new Class<?>[] { IPlatform.class },
                (proxy, method, args) -> 64L * 3 + 10);
        final SSDWriter writer = new SSDWriter(toWrite, generator, platform);
        final File recording = tmp.newFile();
        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++)
        {
            final ByteBuffer frame = generator.getNewFrame();
            // Each frame is marked by its first byte and left at position 10. The expected bytes
            // are all 64 from position 0, so the file must hold whole frames whatever their
            // position.
            frame.put(0, (byte) i).position(10);
            toWrite.addFrame(frame);
            if (i < 3)
            {
                final byte[] bytes = new byte[64];
                ((ByteBuffer) frame.duplicate().rewind()).get(bytes);
                expected.write(bytes);
            }
        }
        writer.open(recording);
        writer.start();
        // Written frames return to the generator, so three pooled buffers mean three frames were
        // written. The other two stay in toWrite because storage ran out.
        while (generator.size() < 3)
        {
            Thread.sleep(1);
        }
        writer.stop();
        writer.close();
        assertTrue(writer.isSSDFull());
        assertEquals(2, toWrite.size());
        assertEquals(3, generator.size());
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(recording.toPath()));

        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saving copies the recording through the channel the entry creates, and saved then
        // receives the same bytes as the file.
        assertTrue(writer.saveAcquisitionFileTo(new IEntry()
        {
            @Override
            public SeekableByteChannel readBinary()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public WritableByteChannel createBinary()
            {
                return Channels.newChannel(saved);
            }

            @Override
            public boolean exists()
            {
                return true;
            }

            @Override
            public void delete()
            {
            }
        }));
        assertArrayEquals(expected.toByteArray(), saved.toByteArray());
        assertTrue(writer.acquisitionFileExists());
        // Deleting removes the recording, after which acquisitionFileExists reports false.
        assertTrue(writer.deleteAcquisitionFile());
        assertFalse(writer.acquisitionFileExists());
    }
}
