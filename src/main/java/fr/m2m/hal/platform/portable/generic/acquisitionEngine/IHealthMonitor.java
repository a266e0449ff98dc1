package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

/**
 * Watches the memory and the frame FIFOs of the acquisition engine.
 */
public interface IHealthMonitor
{
	/**
	 * @return true when free memory is below the reserve
	 */
	boolean memoryOverloadDetected();

	/**
	 * @param bufferSize size of the buffer (bytes)
	 * @return true when the buffer can be allocated and the reserve kept
	 */
	boolean canAllocateNativeBuffer(int bufferSize);

	/**
	 * @return true when a frame FIFO holds more than its limit
	 */
	boolean streamOverloadDetected();
}
