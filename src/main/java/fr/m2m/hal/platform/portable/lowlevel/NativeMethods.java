package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

/**
 * Buffers handed to the instrument and to native processing: direct buffers, whose memory goes
 * with their last reference.
 */
public final class NativeMethods
{
    private NativeMethods()
    {
    }

    /**
     * @param deviceMem whether the instrument reads the buffer; any direct buffer serves here
     */
    public static ByteBuffer BufferAllocate(final int size, final boolean deviceMem)
    {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Nothing to free by hand: the memory of a direct buffer is reclaimed once it is no longer
     * referenced.
     */
    public static void BufferRelease(final ByteBuffer buffer)
    {
    }
}
