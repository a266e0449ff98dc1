/*
 * Blocking deque of frame buffers used as a FIFO. addFrame appends at the tail, popFrame and
 * takeFrame remove from the head, and unpopFrame puts a frame back at the head so it is read next.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class FramePool extends LinkedBlockingDeque<ByteBuffer> implements IFramePool {
    
    @Override
    public void clear() {
        ByteBuffer bb;
        while ((bb = this.poll()) != null) {
            // Emptying frees each buffer natively instead of only dropping the references.
            NativeMethods.BufferRelease(bb);
        }
    }
    
    @Override
    public int size() {
        // size of linkedblockingdeque
        return super.size();
    }

    @Override
    public ByteBuffer popFrame() {
        return poll();
    }

    @Override
    public ByteBuffer takeFrame() throws InterruptedException {
        // Unlike popFrame, this waits for a frame instead of returning null.
        return take();
    }

    @Override
    public ByteBuffer peekLastFrame() {
        return peekLast();
    }

    @Override
    public void addFrame(ByteBuffer frame) {
        // add last : Use to write in FIFO mode => put ByteBuffer in the last position in the system
        add(frame);
    }

    @Override
    public void unpopFrame(ByteBuffer frame) {
        addFirst(frame);
    }

}
