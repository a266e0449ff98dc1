package fr.m2m.resources;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * One binary entry of the host's storage (a file, an archive member), handed to the HAL by the host.
 */
public interface IEntry
{
    /**
     * @return a channel reading the entry from its start
     */
    SeekableByteChannel readBinary() throws IOException;

    /**
     * @return a channel writing the entry, replacing its content
     */
    WritableByteChannel createBinary() throws IOException;

    boolean exists();

    /**
     * Removes the entry.
     */
    void delete();
}
