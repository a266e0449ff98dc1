/*
 * Serialises every buffer operation of the inherited frame behind one reentrant lock, so setting,
 * reading, releasing, moving or viewing the frame from different threads never overlaps. Each
 * overridden method takes the lock, delegates to the superclass and releases it in a finally
 * block. lockFrame and unlockFrame let a caller keep the lock across several of these calls, and
 * because the lock is reentrant the holding thread can still call the guarded methods meanwhile.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.Frame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameEx;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentFrame extends Frame implements IConcurrentFrame {

    /**
     * Reentrant, so the thread that called lockFrame can re-enter it through the guarded methods
     * without deadlocking, while other threads block.
     */
    private final ReentrantLock lock;

    public ConcurrentFrame(final IFrameGeneratorPool frameGeneratorPool) {
        super(frameGeneratorPool);
        this.lock = new ReentrantLock();
    }

    @Override
    public void lockFrame() {
        this.lock.lock();
    }

    @Override
    public void unlockFrame() {
        // A call from a thread that holds no lock does nothing instead of throwing
        // IllegalMonitorStateException; each call drops one hold, so two lockFrame calls need two
        // unlockFrame calls.
        if (this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        }
    }

    @Override
    public void setFrame(final ByteBuffer frame, final boolean mustBeReleased) {
        try {
            this.lock.lock();
            super.setFrame(frame, mustBeReleased);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public ByteBuffer getFrame() {
        try {
            this.lock.lock();
            // Only fetching the reference is guarded; using the returned buffer afterwards is
            // protected only if the caller holds lockFrame.
            return super.getFrame();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void releaseFrame() {
        try {
            this.lock.lock();
            super.releaseFrame();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void moveFrameTo(final IFrameEx dst) {
        try {
            this.lock.lock();
            // Only this frame's lock is taken; the destination is not locked here.
            super.moveFrameTo(dst);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void moveFrameTo(final IFramePool framePool) {
        try {
            this.lock.lock();
            super.moveFrameTo(framePool);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public ByteBuffer getBufferView(final long address, final int size) {
        try {
            this.lock.lock();
            return super.getBufferView(address, size);
        } finally {
            this.lock.unlock();
        }
    }

}
