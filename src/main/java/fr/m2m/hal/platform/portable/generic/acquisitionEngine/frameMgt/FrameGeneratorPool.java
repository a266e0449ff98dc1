package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.IHealthMonitor;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Represents a pool of frames
 *
 */
public class FrameGeneratorPool extends ConcurrentLinkedDeque<ByteBuffer> implements IFrameGeneratorPool {

    /**
     * -1 means not initialized yet; getNewFrame and getFrameSize throw until initializeFrameSize
     * is called.
     */
    private int frameSize = -1;
    private final IHealthMonitor healthMonitor;

    public FrameGeneratorPool(IHealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    /**
     * Set size of buffer frames. If size changed, all buffers was removed from pool.
     *
     * @param frameSize in bytes
     */
    @Override
    public synchronized void initializeFrameSize(int frameSize) {
        if (this.frameSize != frameSize) {
            // Pooled buffers have the old size, so they are freed natively rather than handed out
            // at the wrong size.
            this.clear();
        }
        this.frameSize = frameSize;
    }

    /**
     * coming from the pool if available in or a new one
     *
     * @return
     * @throws fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException
     */
    @Override
    public ByteBuffer getNewFrame() throws HALOutOfMemoryException {
        ByteBuffer frame;
        if(frameSize == -1) throw new HALInternalException("Call initializeFrameSize before request new frame !");
        // push and poll both work at the head, so the most recently returned buffer is reused
        // first.
        frame = this.poll();
        if (frame == null) {
            // clear and clean pool if out of memory from NDK perspective. 
            if (!healthMonitor.canAllocateNativeBuffer(frameSize)) {
                // Frees every pooled native buffer and asks for garbage collection before failing.
                // The caller still gets the exception even though memory was just freed.
                this.clear();
                System.gc();
                System.runFinalization();
                System.gc();
                throw new HALOutOfMemoryException();
            }
            // natively allocated buffer, released manually through NativeMethods.BufferRelease
            frame = NativeMethods.BufferAllocate(frameSize, false);
            // Order is set only at allocation; reused buffers keep it because clear() resets only
            // position and limit.
            frame.order(ByteOrder.nativeOrder());
        } else {
            frame.clear();
        }
        return frame;
    }

    /**
     * The frame return to the pool and can be reused, unless its size is no longer the frame size:
     * then it is freed natively.
     *
     * @param frame
     */
    @Override
    public synchronized void setFrameAsAvailable(ByteBuffer frame) {
        if (frame.capacity() == frameSize) {
            this.push(frame);
        } else {
            NativeMethods.BufferRelease(frame);
        }
    }

    @Override
    public void clear() {
        ByteBuffer bb;
        // Releases native memory rather than only dropping references, since these buffers come
        // from NativeMethods.BufferAllocate.
        while ((bb = this.poll()) != null) {
            NativeMethods.BufferRelease(bb);
        }
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public int getFrameSize() {
        if(frameSize == -1)throw new HALInternalException("Call initializeFrameSize before request frame size !");
        return frameSize;
    }

}
