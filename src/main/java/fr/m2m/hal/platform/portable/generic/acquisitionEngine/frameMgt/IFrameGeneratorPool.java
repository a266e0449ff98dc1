package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;

import java.nio.ByteBuffer;

/**
 * Source of frame buffers of one size, recycling the buffers given back.
 */
public interface IFrameGeneratorPool {

    /**
     * @param frameSize size of the buffers handed out (bytes)
     */
    void initializeFrameSize(int frameSize);

    /**
     * @return a buffer of the frame size, cleared, in native byte order
     * @throws HALOutOfMemoryException when memory is too short for a new buffer
     */
    ByteBuffer getNewFrame() throws HALOutOfMemoryException;

    /**
     * Gives a buffer back for reuse; one of another size than the frame size is freed.
     */
    void setFrameAsAvailable(ByteBuffer frame);

    /**
     * Frees the buffers held for reuse.
     */
    void clear();

    /**
     * @return the number of buffers held for reuse
     */
    int size();

    int getFrameSize();
}
