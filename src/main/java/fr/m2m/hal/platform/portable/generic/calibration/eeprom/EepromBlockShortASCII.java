/*
 * Stores a table of shorts as text, writing each value in decimal followed by a newline. read
 * parses the whole block back into values, and write puts that text at the start of a fresh block.
 * clear instead fills the full block with 0xFF bytes.
 */
package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EepromBlockShortASCII extends AEepromBlock
{
    private short[] data;

    public EepromBlockShortASCII(final IDataProvider dataProvider, final IDataProvider.SystemInfoId systemInfoId)
    {
        super(dataProvider, systemInfoId);
    }

    @Override
    public boolean hasBeenRead()
    {
        return (this.data != null) && (this.data.length > 0);
    }

    @Override
    public boolean read()
    {
        final ByteBuffer block = this.createSystemInfoDataBlock();
        this.readBlock(block);
        // The limit is set to the capacity so parseArray sees every byte of the block: the text
        // and whatever bytes follow it.
        block.limit(block.capacity());
        this.data = EepromBlockShortASCII.parseArray(block);
        block.clear();

        if (this.data == null)
            return false;
        // A block whose first entry does not parse, such as one cleared to 0xFF, gives an empty
        // array and counts as not loaded.
        if (this.data.length == 0)
        {
            this.data = null;
            return false;
        }
        return true;
    }

    private static short[] parseArray(final ByteBuffer bb)
    {
        if (bb.limit() == 0)
            return null;
        bb.rewind();
        final byte[] data = new byte[bb.capacity()];
        bb.get(data);

        final String str = new String(data);
        // Parsing stops at the first entry that is not a short, so bytes after the last newline
        // are dropped. For example, "12\n-3\n" followed by 0xFF bytes gives 12 and -3: i stays at
        // 2 and the array is cut to that length. The bytes are decoded with the platform's default
        // charset.
        final String[] strValues = str.split("\n");
        short[] values = new short[strValues.length];
        int i = 0;
        try
        {
            for (i = 0; i < values.length; ++i)
                values[i] = Short.parseShort(strValues[i]);
        }
        catch (final NumberFormatException ignored)
        {
        }
        if (i != values.length)
            values = Arrays.copyOf(values, i);
        return values;
    }

    @Override
    public short[] getData()
    {
        return this.data;
    }

    @Override
    public boolean write(final short[] data)
    {
        final StringBuilder sb = new StringBuilder();
        for (final short v : data)
        {
            sb.append(v);
            sb.append("\n");
        }
        final ByteBuffer block = this.createSystemInfoDataBlock();
        block.put(sb.toString().getBytes());
        // This moves the limit to the end of the text and the position back to 0, so exactly the
        // text bytes lie between them.
        block.limit(block.position());
        block.rewind();
        return this.writeBlock(block);
    }

    @Override
    public boolean clear()
    {
        final ByteBuffer block = this.createSystemInfoDataBlock();
        final byte[] dataFF = new byte[block.capacity()];
        Arrays.fill(dataFF, (byte)0xFF);
        block.put(dataFF);
        block.rewind();
        return this.writeBlock(block);
    }
}
