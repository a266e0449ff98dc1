/*
 * Indexes a binary capture entry as a run of frames and serves byte reads of whole frames or parts
 * of them. The constructor reads the first header to learn the version and a reference frame size.
 * It builds the frame info and extractor factory from the first frame, then walks the channel
 * header by header, recording each frame's id, byte address and size in a list (file order) and a
 * map (id lookup). Reads share one channel guarded by a reentrant lock, and the channel is
 * reopened after an interrupt has closed it.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.access.frame.v13.HeaderAddressesV13;
import fr.m2m.hal.exceptions.HALInvalidDataException;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFrameAccess implements IFrameAccess {

	private final IEntry dataEntry;

	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Set to null when an interrupt closes the channel during a read; readFramePart then reopens
	 * it from dataEntry.
	 */
	private SeekableByteChannel dataChannel;

	/**
	 * Set by close, so that a ClosedChannelException in a read is reported as an interruption
	 * rather than an I/O failure.
	 */
	private boolean closed = false;

	private final IFrameInfo frameInfo;
	private CaptureFrameExtractorFactory frameExtractorFactory;

	private final List<Frame> frameList;
	/**
	 * Keyed by frame id, so a duplicate id overwrites the earlier map entry while both frames stay
	 * in frameList.
	 */
	private final Map<Integer, Frame> frameMap;
	private final int frameVersion;

	public CaptureFrameAccess(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties platformProperties)
			throws IOException {

		dataEntry = impactDataEntry.getDataEntry();

		dataChannel = dataEntry.readBinary();

		try {

			this.frameVersion = FrameCharacterizer.getFrameVersion(dataChannel, 0);

			int headerSize = FrameCharacterizer.getHeaderSize(frameVersion);

			ByteBuffer headerBuffer = ByteBuffer.allocate(headerSize);
			headerBuffer.order(ByteOrder.nativeOrder());
			dataChannel.position(0);
			dataChannel.read(headerBuffer);
			headerBuffer.rewind();

			IHeaderCharacteristics headerCharacteristics;

			try {

				headerCharacteristics = FrameCharacterizer.characterizeHeader(headerBuffer);
			} catch (Exception e) {

				throw new HALInvalidDataException(dataEntry, e);
			}

			headerBuffer.clear();

			int frameSize = headerCharacteristics.getFrameSize();
			// The first frame must fit in the entry; for example, a 4096-byte frame in a 1000-byte
			// entry is rejected.
			if (frameSize <= 0 || frameSize > dataChannel.size()) {
				throw new HALInvalidDataException(dataEntry);
			}

			ByteBuffer frameBuffer = ByteBuffer.allocate(frameSize);
			frameBuffer.order(ByteOrder.nativeOrder());
			dataChannel.position(0);
			dataChannel.read(frameBuffer);
			frameBuffer.rewind();

			IFrameCharacteristics frameCharacteristics;

			try {

				frameCharacteristics = FrameCharacterizer.characterizeFrame(frameBuffer);

				this.frameInfo = new CaptureFrameInfo(frameCharacteristics, platformProperties) {

					@Override
					public long getFrameSize(final int frameId) {
						// Frames of one entry may differ in size (merged recordings): each has its own.
						return frameMap.get(frameId).getSize();
					}
				};
				this.frameExtractorFactory = new CaptureFrameExtractorFactory(frameCharacteristics);
			} catch (Exception e) {

				throw new HALInvalidDataException(dataEntry, e);
			}

			frameBuffer.clear();

			// Only a capacity hint, since later frames may differ in size: 10000 bytes with a
			// 4096-byte first frame gives 2.
			int frameCount = (int) (dataChannel.size() / frameSize);
			this.frameList = new ArrayList<>(frameCount);
			this.frameMap = new HashMap<>(frameCount);

			long address = 0;
			dataChannel.position(address);
			// headerBuffer was cleared above, so each read asks for a full header, and the loop
			// stops at the first short read, leaving trailing bytes unindexed.
			while (dataChannel.read(headerBuffer) == headerSize) {

				headerBuffer.rewind();
				// every frame header starts with a fixed marker value
				int magicHeader = headerBuffer.getInt(0);
				if (magicHeader != HeaderAddressesV13.MAGIC) {
					throw new HALInvalidDataException(dataEntry);
				}
				headerCharacteristics = FrameCharacterizer.characterizeHeader(headerBuffer);
				headerBuffer.clear();

				int size = headerCharacteristics.getFrameSize();
				if (size <= 0) {
					throw new HALInvalidDataException(dataEntry);
				}
				int id = headerCharacteristics.getFrameId();

				Frame frame = new Frame(id, address, size);
				this.frameList.add(frame);
				this.frameMap.put(id, frame);
				// The next header is expected right after this frame's last byte, so frames must
				// be contiguous.
				address += size;
				dataChannel.position(address);
			}
		} catch (Exception e) {

			// Any failure closes the channel opened above before the same exception is rethrown.
			dataChannel.close();
			throw e;
		}
	}

	@Override
	public int getFrameVersion() {

		return this.frameVersion;
	}

	@Override
	public IFrameInfo getFrameInfo() {

		return this.frameInfo;
	}

	@Override
	public IFrameExtractor createFrameExtractor() {

		return this.frameExtractorFactory.create();
	}

	@Override
	public int getAvailableFrameCount() {

		return this.frameList.size();
	}

	@Override
	public int getAvailableFrameId(int frameIndex) {

		return this.frameList.get(frameIndex).getId();
	}

	@Override
	public boolean isFrameAvailable(int frameId) {

		return this.frameMap.keySet().contains(frameId);
	}

	@Override
	public ByteBuffer allocateBuffer(int size) {

		// Native byte order matches the order used when the headers were parsed.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());

		return buffer;
	}

	@Override
	public void readFrame(int frameId, ByteBuffer buffer) throws IOException {

		Frame frame = this.frameMap.get(frameId);
		long frameSize = frame.getSize();
		// readFramePart takes an int size, so only frames up to Integer.MAX_VALUE bytes can be
		// read whole.
		if (frameSize <= Integer.MAX_VALUE) {

			readFramePart(frameId, 0, (int) frameSize, buffer);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void readFramePart(int frameId, long dataOffset, int dataSize, ByteBuffer buffer) throws IOException {

		Frame frame = this.frameMap.get(frameId);
		long frameAddress = frame.getAddress();
		try {

			// Thread.interrupted clears the flag, so the outer catch must restore it.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			lock.lockInterruptibly();

			try {

				if (dataChannel == null) {

					dataChannel = dataEntry.readBinary();
				}
				dataChannel.position(frameAddress + dataOffset);
				// Caps the read at dataSize bytes after the current position; flip then exposes
				// what was read from the start, e.g. position 0 and 512 bytes read gives limit
				// 512.
				buffer.limit(buffer.position() + dataSize);
				dataChannel.read(buffer);
				buffer.flip();
			} catch (ClosedByInterruptException e) {

				// An interrupt during I/O closes the channel, so it is dropped for the next read
				// to reopen, and the buffer is cleared so no partial data is returned.
				this.dataChannel = null;
				buffer.clear();
			} catch (ClosedChannelException e) {

				// The channel was closed by close() while this read waited or ran, so the read
				// ends as an interruption.
				if (this.closed) {

					throw new InterruptedException();
				}

				throw e;
			} finally {

				lock.unlock();
			}
		} catch (InterruptedException e) {

			// The caller gets a cleared buffer and a set interrupt flag instead of an exception.
			Thread.currentThread().interrupt();
			buffer.clear();
		}

	}

	@Override
	public void close() {

		// An uninterruptible lock waits for any read in progress before the channel is closed.
		lock.lock();
		try {

			if (dataChannel != null) {

				try {
					// Close errors are ignored so that the indexes are still cleared and closed is
					// still set.
					dataChannel.close();
				} catch (IOException e) {
				}
			}
			this.frameList.clear();
			this.frameMap.clear();
			this.closed = true;
		} finally {

			lock.unlock();
		}

	}

	/**
	 * Holds one frame's id from its header, its byte address from the entry's start and its size
	 * in bytes.
	 */
	private class Frame {

		private final int id;
		private final long address;
		private final long size;

		public Frame(int id, long address, long size) {

			this.id = id;
			this.address = address;
			this.size = size;
		}

		
		public int getId() {
			return this.id;
		}

		
		public long getAddress(){
			return this.address;
		}

		
		public long getSize(){
			return this.size;
		}
	}

}
