/*
 * Stand-in for the byte buffer tools of another organisation's library (fr.cea.impact), which
 * cannot be had here.
 */
package fr.cea.impact.core.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Views on byte buffers and their dump to files.
 */
public final class ByteBufferTools
{
    private ByteBufferTools()
    {
    }

    /**
     * Gives a view on [offset, offset + size) of a buffer, by absolute index. The view starts at
     * position 0 with limit size and keeps the source's byte order; the source's position and limit
     * are left alone.
     */
    public static ByteBuffer subBufferView(final ByteBuffer source, final int offset, final int size)
    {
        final ByteBuffer view = source.duplicate();
        view.clear();
        view.position(offset);
        view.limit(offset + size);
        return view.slice().order(source.order());
    }

    /**
     * Writes the buffer, from 0 to its limit, to a file.
     *
     * @param file the file
     * @param buffer the bytes
     * @param append true to add to the end of the file, false to replace it
     * @throws UncheckedIOException when the file cannot be written
     */
    public static void writeToFile(final File file, final ByteBuffer buffer, final boolean append)
    {
        final ByteBuffer view = buffer.duplicate();
        view.position(0);
        try(FileOutputStream out = new FileOutputStream(file, append); FileChannel channel = out.getChannel())
        {
            while(view.hasRemaining())
            {
                channel.write(view);
            }
        }
        catch(final IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
