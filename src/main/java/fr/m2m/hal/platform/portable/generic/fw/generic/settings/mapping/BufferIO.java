package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes fields of a settings buffer in native byte order. A field of nbBits bits starts
 * at bit bitOffset of the 32-bit word at pos, or of the 64-bit word at pos when it passes bit 31.
 * Writes keep the other bits of the word and refuse a value that does not fit.
 */
public class BufferIO
{
    private final ByteBuffer buffer;

    public BufferIO(final ByteBuffer buffer)
    {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public void putInt(final int pos, final int value)
    {
        buffer.putInt(pos, value);
    }

    public int getInt(final int pos)
    {
        return buffer.getInt(pos);
    }

    public void putFloat(final int pos, final float value)
    {
        buffer.putFloat(pos, value);
    }

    public float getFloat(final int pos)
    {
        return buffer.getFloat(pos);
    }

    public void putSignedCustom(final int pos, final int bitOffset, final int nbBits, final int value)
    {
        final long max = (1L << (nbBits - 1)) - 1;

        if (value < -max - 1 || value > max)
        {
            throw new HALInvalidValueException("Signed field of " + nbBits + " bits", value);
        }
        putBits(pos, bitOffset, nbBits, value);
    }

    public int getSignedCustom(final int pos, final int bitOffset, final int nbBits)
    {
        // Shifting the field to the top of a long and back copies its sign bit.
        return (int) ((getBits(pos, bitOffset, nbBits) << (64 - nbBits)) >> (64 - nbBits));
    }

    public void putUnsignedCustom(final int pos, final int bitOffset, final int nbBits, final int value)
    {
        if (value < 0 || value > (1L << nbBits) - 1)
        {
            throw new HALInvalidValueException("Unsigned field of " + nbBits + " bits", value);
        }
        putBits(pos, bitOffset, nbBits, value);
    }

    public int getUnsignedCustom(final int pos, final int bitOffset, final int nbBits)
    {
        return (int) getBits(pos, bitOffset, nbBits);
    }

    public long getUnsignedCustom63(final int pos, final int bitOffset, final int nbBits)
    {
        return getBits(pos, bitOffset, nbBits);
    }

    private long getBits(final int pos, final int bitOffset, final int nbBits)
    {
        final long word = (bitOffset + nbBits > 32) ? buffer.getLong(pos) : (buffer.getInt(pos) & 0xFFFFFFFFL);

        return (word >>> bitOffset) & ((1L << nbBits) - 1);
    }

    private void putBits(final int pos, final int bitOffset, final int nbBits, final long value)
    {
        final long mask = ((1L << nbBits) - 1) << bitOffset;

        if (bitOffset + nbBits > 32)
        {
            buffer.putLong(pos, (buffer.getLong(pos) & ~mask) | ((value << bitOffset) & mask));
        }
        else
        {
            buffer.putInt(pos, (int) ((buffer.getInt(pos) & ~mask) | ((value << bitOffset) & mask)));
        }
    }
}
