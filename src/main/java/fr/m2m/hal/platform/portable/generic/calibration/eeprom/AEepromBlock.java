/*
 * Handles a block of calibration data that a data provider stores under one system-info id.
 * Subclasses first call createSystemInfoDataBlock to get an empty buffer of the block's maximum
 * size. They then fill or parse that buffer around readBlock and writeBlock, which pass it with
 * the fixed id to the provider and return the provider's boolean result.
 */
package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AEepromBlock implements IEepromData
{
    private final IDataProvider dataProvider;
    private final IDataProvider.SystemInfoId systemInfoId;

    protected AEepromBlock(final IDataProvider dataProvider,
                           final IDataProvider.SystemInfoId systemInfoId)
    {
        this.dataProvider = dataProvider;
        this.systemInfoId = systemInfoId;
    }

    private IDataProvider getDataProvider()
    {
        return this.dataProvider;
    }

    protected IDataProvider.SystemInfoId getSystemInfoId()
    {
        return this.systemInfoId;
    }

    /**
     * The provider reports its answers through one-element arrays. This method throws
     * HALInternalException instead of returning null when either query fails, when the block is
     * absent, or when the maximum size is zero or less.
     */
    protected ByteBuffer createSystemInfoDataBlock()
    {
        final boolean[] available = new boolean[1];
        if (!this.getDataProvider().isSystemInfoAvailable(this.getSystemInfoId(), available))
            throw new HALInternalException("Failed to get system info availability");
        if (!available[0])
            throw new HALInternalException("System info not available");
        final int[] sizeMax = new int[1];
        if (!this.getDataProvider().getSystemInfoSizeMax(this.getSystemInfoId(), sizeMax) || sizeMax[0] <= 0)
            throw new HALInternalException("Failed to get system info size max");
        final ByteBuffer block = ByteBuffer.allocateDirect(sizeMax[0]);
        // With native byte order, any multi-byte view taken on this buffer uses the platform's
        // layout.
        block.order(ByteOrder.nativeOrder());
        return block;
    }

    protected boolean readBlock(final ByteBuffer block)
    {
        return this.getDataProvider().readSystemInfo(this.getSystemInfoId(), block);
    }

    protected boolean writeBlock(final ByteBuffer block)
    {
        return this.getDataProvider().writeSystemInfo(this.getSystemInfoId(), block);
    }

}
