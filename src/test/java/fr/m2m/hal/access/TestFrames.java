/*
 * Builds frame images byte by byte and holds them in file-backed data entries. W appends
 * platform-order shorts, ints and raw byte arrays to one buffer. The helpers nest: peak or signal
 * data go inside a block, blocks inside a shot, and shots follow the slot preamble. That slot
 * becomes the data section passed to frame(). frame() computes section addresses from the header
 * size and type, writes the header with them, the sections, and a 6-byte footer. FileEntry writes
 * its frames when built and reopens the file through channels for each read or rewrite.
 */
package fr.m2m.hal.access;

import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Builds frames in the layout stated in FrameCharacterizer and HeaderAddressesV13, and holds them in
 * file-backed data entries, as the host hands them in.
 */
final class TestFrames
{
    /** Writer of native order fields */
    static final class W
    {
        /**
         * Fixed 16384-byte capacity; a write beyond it throws BufferOverflowException.
         */
        private final ByteBuffer b = ByteBuffer.allocate(1 << 14).order(ByteOrder.nativeOrder());

        /**
         * Each value is cast to 16 bits, so negative values such as -50 are stored in two's
         * complement.
         */
        W s(final int... values)
        {
            for (final int v : values)
            {
                b.putShort((short) v);
            }
            return this;
        }

        W i(final int... values)
        {
            for (final int v : values)
            {
                b.putInt(v);
            }
            return this;
        }

        W l(final long value)
        {
            b.putLong(value);
            return this;
        }

        W w(final byte[]... parts)
        {
            for (final byte[] part : parts)
            {
                b.put(part);
            }
            return this;
        }

        byte[] bytes()
        {
            // Copies only the bytes written so far, leaving the builder's buffer out of the
            // returned array.
            return Arrays.copyOf(b.array(), b.position());
        }
    }

    static W w()
    {
        return new W();
    }

    /** 22-byte slot preamble */
    static W slot()
    {
        return w().w(new byte[22]);
    }

    static byte[] peakData(final int flags, final int start, final int index, final int value)
    {
        // The lowest flag bit is always set; four shorts make 8 bytes.
        return w().s(flags | 1, start, index, value).bytes();
    }

    static byte[] signalData(final int start, final int length, final int... samples)
    {
        // Four header shorts, the third being length and the fourth the sample count, then one
        // short per sample: signalData(0, 4, new int[4]) is 16 bytes.
        return w().s(0, start, length, samples.length).s(samples).bytes();
    }

    static byte[] fwBlock(final int gateId, final int cf, final int synchro, final byte[] data)
    {
        // Firmware blocks have a 4-short (8-byte) head, software blocks a 3-short one.
        return w().s(gateId, cf, synchro, 0).w(data).bytes();
    }

    static byte[] swBlock(final int gateId, final int cf, final int synchro, final byte[] data)
    {
        return w().s(gateId, cf, synchro).w(data).bytes();
    }

    /** Firmware gate shot: gains 20, 1.5 and -0.5 dB, 2 channels, channel id 7 */
    static byte[] fwShot(final int salvoId, final int sampleCount, final int statistics, final byte[] saturation,
                         final byte[]... blocks)
    {
        // 10 shorts plus the statistics int make a 24-byte head; the saturation bytes follow only
        // when given, and a zero short closes the shot.
        return w().s(salvoId, 0, sampleCount, 2000, 150, -50, 2, 7, blocks.length, saturation == null ? 0 : 1)
                  .i(statistics).w(blocks).w(saturation == null ? new byte[0] : saturation).s(0).bytes();
    }

    /**
     * @param type 0: header | FMC | data | footer padded to 8; 1: header | data | FMC | SW | footer
     */
    static ByteBuffer frame(final int version, final int type, final int id, final byte[] data, final byte[] fmc,
                            final byte[] sw)
    {
        // The version 13 header adds four ints after the version 12 fields, 72 + 16 = 88 bytes.
        final int header = (version == 12) ? 72 : 88;
        // Type 0 places FMC before data, type 1 data before FMC; the software section and footer
        // follow both.
        final int dataAddress = (type == 0) ? header + fmc.length : header;
        final int fmcAddress = (type == 0) ? header : header + data.length;
        final int swAddress = header + data.length + fmc.length;
        final int footerAddress = swAddress + sw.length;
        // Type 0 pads the footer so the frame size is a multiple of 8: footer at 150 gives 156 % 8
        // = 4, so 4 padding bytes, footer size 10, frame 160.
        final int footerSize = 6 + ((type == 0) ? (8 - (footerAddress + 6) % 8) % 8 : 0);
        // The total frame size is the first int after magic, version and type; the id follows at
        // offset 12.
        final W frame = w().i(0xFFCEACEA).s(version, type).i(footerAddress + footerSize, id).s(3, 4, 2, 0)
                           .i(1_500_000, 100, -200, 0, 0, dataAddress, data.length, fmcAddress, fmc.length,
                              footerAddress, footerSize, 0);
        if (version == 13)
        {
            frame.i(swAddress, sw.length, 0, 0);
        }
        final byte[] body = (type == 0) ? frame.w(fmc, data).bytes() : frame.w(data, fmc, sw).bytes();
        final ByteBuffer result = ByteBuffer.allocate(footerAddress + footerSize).order(ByteOrder.nativeOrder());
        // The footer's int and short fill its first 6 bytes; padding stays zero from allocation.
        // Rewinding leaves position 0 and limit at the full size.
        result.put(body).putInt(2500).putShort((short) 1).rewind();
        return result;
    }

    /** A recorded entry held in a file */
    static final class FileEntry implements IImpactDataEntry, IEntry
    {
        final Path path;

        /**
         * Opens with truncation and writes each frame from its position to its limit.
         */
        FileEntry(final Path path, final ByteBuffer... frames) throws IOException
        {
            this.path = path;
            try (WritableByteChannel channel = createBinary())
            {
                for (final ByteBuffer frame : frames)
                {
                    // A duplicate is written so the caller's buffer position is not advanced and
                    // the frame can still be compared afterwards.
                    channel.write(frame.duplicate());
                }
            }
        }

        @Override
        public IEntry getDataEntry()
        {
            return this;
        }

        @Override
        public SeekableByteChannel readBinary() throws IOException
        {
            // A new channel is opened on every call; the caller closes it.
            return Files.newByteChannel(path);
        }

        @Override
        public WritableByteChannel createBinary() throws IOException
        {
            // Truncation lets a rewrite with fewer frames shrink the file instead of leaving old
            // bytes at its end.
            return Files.newByteChannel(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                        StandardOpenOption.TRUNCATE_EXISTING);
        }

        @Override
        public boolean exists()
        {
            return Files.exists(path);
        }

        @Override
        public void delete()
        {
            path.toFile().delete();
        }
    }
}
