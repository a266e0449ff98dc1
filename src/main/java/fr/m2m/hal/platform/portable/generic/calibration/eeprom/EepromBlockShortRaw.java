package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Layout: values as native-order shorts, then a 4-byte CRC32 over those bytes, then EMPTY_VALUE
 * filling the rest of the block.
 */
public class EepromBlockShortRaw extends AEepromBlock
{
    private short[] data;
    final short EMPTY_VALUE = (short)0xFFFF;

    public EepromBlockShortRaw(final IDataProvider dataProvider, final IDataProvider.SystemInfoId systemInfoId)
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
        if (!this.readBlock(block) || block.limit() == 0)
            return false;

        // Locate end of data (last value before the trailing empty values); the CRC32 is stored
        // just before it
        final ShortBuffer shortBuffer = block.asShortBuffer();
        this.data = new short[block.limit() / 2];
        shortBuffer.get(this.data);
        int idx;
        int dataSize;
        // Values and CRC32 may equal EMPTY_VALUE (-1) too, so the scan runs back from the end.
        for (idx = this.data.length; idx > 0; --idx)
            if (this.data[idx - 1] != EMPTY_VALUE)
                break;
        // For example, if the last non-empty value is at index 9, dataSize = 10*2 - 4 = 16 bytes: 8
        // values, with the CRC at bytes 16..19. With no empty value, the CRC is taken from the
        // last 4 bytes.
        dataSize = idx * 2 - 4; // -4 to skip CRC32
        // Fewer than three shorts before the trailing empty values counts as no data; this
        // includes a block written from an empty array.
        if (dataSize <= 0)
        {
            this.data = null;
            return false;
        }

        block.rewind();
        int crc32;
        int crc32Computed;
        // A CRC32 whose second stored half (or all of it, after values of -1) is EMPTY_VALUE ends
        // further on: while it does not match, it is looked for 2 bytes further, up to the end.
        for (;; dataSize += 2)
        {
            crc32 = block.getInt(dataSize);
            // CRC32 reads from position to limit, so the rewind (then clear) plus this limit cover
            // exactly bytes 0..dataSize-1.
            block.limit(dataSize);
            final CRC32 crcTool = new CRC32();
            crcTool.update(block);
            crc32Computed = (int)crcTool.getValue();
            block.clear();
            if (crc32 == crc32Computed || dataSize + 4 >= block.capacity())
                break;
        }
        if (crc32 != crc32Computed)
        {
            this.data = null;
            LogSettings.printLn(String.format("[SystemInfo] Id=%s is corrupted !", this.getSystemInfoId()));
            LogSettings.printLn(String.format("[SystemInfo] dataSize=%d (+crc); Crc read==0x%08X; Crc expected==0x%08X",
                                              dataSize,
                                              crc32,
                                              crc32Computed));
            return false;
        }
        LogSettings.printLn(String.format("[EEPROM] Id=%s is loaded (CRC=0x%08X)", this.getSystemInfoId(), crc32));

        // Resize array
        final short[] ndata = new short[dataSize / 2];
        System.arraycopy(this.data, 0, ndata, 0, dataSize / 2);
        this.data = ndata;

        return true;
    }

    @Override
    public short[] getData()
    {
        return this.data;
    }

    @Override
    public boolean write(final short[] data)
    {
        // Fill buffer with empty value
        final ByteBuffer block = this.createSystemInfoDataBlock();
        final ShortBuffer shortBuffer = block.asShortBuffer();
        final short[] empty = new short[block.capacity() / 2];
        Arrays.fill(empty, EMPTY_VALUE);
        shortBuffer.put(empty);
        // Resets only the view's position so the data overwrites the fill from the start; the
        // block's own position is unchanged by writes through the view.
        shortBuffer.clear();

        // Add data
        shortBuffer.put(data);
        final int dataSize = data.length * 2;

        // Add CRC at the end of data
        block.rewind();
        block.limit(dataSize);
        final CRC32 crcTool = new CRC32();
        crcTool.update(block);
        // Restores the full limit so the trailing empty values are written too.
        block.clear();
        block.putInt(dataSize, (int)crcTool.getValue());

        return this.writeBlock(block);
    }

    @Override
    public boolean clear()
    {
        final ByteBuffer block = this.createSystemInfoDataBlock();
        final ShortBuffer shortBuffer = block.asShortBuffer();
        final short[] empty = new short[block.capacity() / 2];
        Arrays.fill(empty, EMPTY_VALUE);
        shortBuffer.put(empty);
        // The block holds no table any more, so hasBeenRead() returns false after clear.
        this.data = null;
        return this.writeBlock(block);
    }
}
