package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import java.nio.ByteBuffer;

/**
 * FIFO of frames between two stages of the acquisition engine.
 */
public interface IFramePool {

    /**
     * Frees the frames queued.
     */
    void clear();

    int size();

    /**
     * @return the oldest frame, or null when empty
     */
    ByteBuffer popFrame();

    /**
     * @return the oldest frame, waiting for one when empty
     */
    ByteBuffer takeFrame() throws InterruptedException;

    /**
     * @return the newest frame, left queued, or null when empty
     */
    ByteBuffer peekLastFrame();

    /**
     * Queues a frame after the others.
     */
    void addFrame(ByteBuffer frame);

    /**
     * Puts a frame back so that it is the next one taken.
     */
    void unpopFrame(ByteBuffer frame);
}
