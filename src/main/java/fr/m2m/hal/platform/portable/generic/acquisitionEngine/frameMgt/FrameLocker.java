package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * When filled only through put, it holds at most one frame, the latest. Older frames are handed
 * back to the generator pool.
 */
public class FrameLocker extends ConcurrentLinkedDeque<ByteBuffer>  implements IFrameLocker {

    IFrameGeneratorPool frameGeneratorPool;

    final Lock lock = new ReentrantLock();

    public FrameLocker(IFrameGeneratorPool frameGeneratorPool) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }
    
    @Override
    public ByteBuffer get() {
        // The lock makes put's check, remove and add a single step with respect to get. The deque
        // alone would not make that compound step atomic.
        lock.lock();
        try {
            // pollFirst : takes the most recently put ByteBuffer
            return pollFirst();
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void put(ByteBuffer frame) {
        lock.lock();
        try {
            // if elt in the queue: remove last and add the result in buffer pool
            if (size() > 0) {
                // pollLast removes the oldest ByteBuffer
                ByteBuffer removedFrame = pollLast();
                if (removedFrame != null) {
                    frameGeneratorPool.setFrameAsAvailable(removedFrame);
                }
            }
            // addFirst : put ByteBuffer in the first position
            addFirst(frame);
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void clear() {
        // Not under the lock; frames here are freed natively instead of being returned to the
        // pool.
        ByteBuffer bb;
        while ((bb = this.poll()) != null) {
            NativeMethods.BufferRelease(bb);
        }
    }

}
