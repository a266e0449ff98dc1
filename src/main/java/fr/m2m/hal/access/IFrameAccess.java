package fr.m2m.hal.access;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read access to the frames of a recorded data entry, known by their frame ids.
 */
public interface IFrameAccess extends AutoCloseable {

	int getFrameVersion();

	IFrameInfo getFrameInfo();

	IFrameExtractor createFrameExtractor();

	int getAvailableFrameCount();

	/**
	 * @param frameIndex index of the frame in the entry (starts at 0)
	 * 
	 * @return the id of that frame
	 */
	int getAvailableFrameId(int frameIndex);

	boolean isFrameAvailable(int frameId);

	/**
	 * @return a buffer, in native byte order, to read frames into
	 */
	ByteBuffer allocateBuffer(int size);

	/**
	 * Reads a frame into the buffer, which is left at position 0 with its limit at the frame end.
	 */
	void readFrame(int frameId, ByteBuffer buffer) throws IOException;

	/**
	 * Reads dataSize bytes from dataOffset in a frame into the buffer, which is left at position 0
	 * with its limit at the end of the part read.
	 */
	void readFramePart(int frameId, long dataOffset, int dataSize, ByteBuffer buffer) throws IOException;

	@Override
	void close();
}
