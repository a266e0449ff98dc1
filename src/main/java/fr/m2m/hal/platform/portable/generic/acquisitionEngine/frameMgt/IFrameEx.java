package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * Holder of one frame buffer, which it hands back to its pool when released.
 */
public interface IFrameEx {

    /**
     * @param frame frame held from now on
     * @param mustBeReleased whether releaseFrame gives it back to the pool
     */
    void setFrame(ByteBuffer frame, boolean mustBeReleased);

    ByteBuffer getFrame();

    void releaseFrame();

    /**
     * Hands the frame to a pool; this holder no longer holds it.
     */
    void moveFrameTo(IFramePool dst);

    /**
     * Hands the frame to another holder; this holder no longer holds it.
     */
    void moveFrameTo(IFrameEx dst);

    /**
     * @return a read-only view of size bytes from address, in the frame's byte order
     */
    ByteBuffer getBufferView(long address, int size);
}
