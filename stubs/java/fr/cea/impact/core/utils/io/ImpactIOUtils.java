/*
 * Stand-in for the I/O tools of another organisation's library (fr.cea.impact), which cannot be
 * had here.
 */
package fr.cea.impact.core.utils.io;

import fr.m2m.resources.IEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Copies between files and resource entries.
 */
public final class ImpactIOUtils
{
    private ImpactIOUtils()
    {
    }

    /**
     * Copies a file into an entry, replacing the entry's content.
     */
    public static void copyStream(final File source, final IEntry destination) throws IOException
    {
        try(FileInputStream in = new FileInputStream(source);
            FileChannel input = in.getChannel();
            WritableByteChannel output = destination.createBinary())
        {
            final ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
            while(input.read(buffer) >= 0)
            {
                buffer.flip();
                while(buffer.hasRemaining())
                {
                    output.write(buffer);
                }
                buffer.clear();
            }
        }
    }
}
