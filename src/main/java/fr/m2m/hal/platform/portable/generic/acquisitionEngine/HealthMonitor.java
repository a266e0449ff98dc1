/*
 * Reports overload for the acquisition engine by comparing free physical memory with a reserve,
 * and the sizes of three frame pools with count and byte limits from the platform properties.
 * initialize must set frameSize before the byte checks mean anything; until then it is 0 and only
 * the count limits can trip.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;

public class HealthMonitor implements IHealthMonitor
{
	private final IFramePool losslessStreamFrameProcessed;
	private final IFramePool losslessStreamFrameUnprocessed;
	private final IFramePool losslessStreamFrameToWrite;
	private final IHCMSystem hcmSystem;

	private int frameSize;
	private final IPlatformProperties properties;

	/**
	 * Integer.MAX_VALUE stands for no count limit.
	 */
	private int maxFrameCount = Integer.MAX_VALUE;

	public HealthMonitor(IFramePool losslessStreamFrameUnprocessed, IFramePool losslessStreamFrameProcessed, IFramePool losslessStreamFrameToWrite, IHCMSystem hcmSystem, IPlatformProperties properties)
	{
		this.losslessStreamFrameUnprocessed = losslessStreamFrameUnprocessed;
		this.losslessStreamFrameProcessed = losslessStreamFrameProcessed;
		this.losslessStreamFrameToWrite = losslessStreamFrameToWrite;
		this.hcmSystem = hcmSystem;
		this.properties = properties;
	}

	public void setMaxFrameCount(int maxFrameCount)
	{
		this.maxFrameCount = maxFrameCount;
	}

	public void resetMaxFrameCount()
	{
		this.maxFrameCount = Integer.MAX_VALUE;
	}

	public void initialize(int frameSize)
	{
		this.frameSize = frameSize;
	}

	@Override
	public boolean memoryOverloadDetected()
	{
		// A zero buffer size tests only whether free memory stays above the reserve.
		return !canAllocateNativeBuffer(0);
	}

	@Override
	public boolean canAllocateNativeBuffer(int bufferSize)
	{
		long physicalMemory = hcmSystem.getAvailablePhysicalMemorySize(); // KB
		// Free memory is in KB, bufferSize is in bytes and is converted to KB by integer division,
		// and the reserve is scaled by 1024. Example: 2,000,000 KB free and a 10,485,760-byte
		// buffer give 1,989,760 KB, which is above a reserve of 1024 × 1024 = 1,048,576.
		boolean status = (physicalMemory - bufferSize / 1024) > (properties.getPhysicalMemoryReservedFreeSpaceSize() * 1024.0);

		if (status == false)
		{
			long pagingFile = hcmSystem.getAvailablePagingFileSize();
			LogSettings.printLn("[MEMORY]: buffersize=" + (bufferSize / 1024) + "  physicalMemory=" + physicalMemory + "  pagingFile=" + pagingFile + "  physicalMemory Reserved=" + (properties.getPhysicalMemoryReservedFreeSpaceSize() * 1024.0));
		}

		return status;
	}

	@Override
	public boolean streamOverloadDetected()
	{
		// The casts to long keep count × frameSize from overflowing int, and the limits are scaled
		// by 1024² into bytes. Example: 100 frames of 4,194,304 bytes are 419,430,400 bytes, which
		// exceeds a 256 limit (268,435,456 bytes). The to-write pool is checked only by bytes.
		return (losslessStreamFrameUnprocessed.size() > maxFrameCount ||
				losslessStreamFrameProcessed.size() > maxFrameCount ||
				(long) losslessStreamFrameUnprocessed.size() * frameSize > (properties.getFifoFrameUnprocessedSizeMax() * 1024.0 * 1024.0) || 
				(long) losslessStreamFrameProcessed.size()   * frameSize > (properties.getFifoFrameProcessedSizeMax()   * 1024.0 * 1024.0) ||
				(long) losslessStreamFrameToWrite.size()     * frameSize > (properties.getFifoFameToWriteSizeMax()     * 1024.0 * 1024.0));
	}
}
