package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * Keeps the newest frame only.
 */
public interface IFrameLocker {

    boolean isEmpty();

    /**
     * @return the newest frame, removed, or null when empty
     */
    ByteBuffer get();

    /**
     * Keeps frame as the newest one; the frame it replaces goes back to its pool.
     */
    void put(ByteBuffer frame);

    void clear();
}
