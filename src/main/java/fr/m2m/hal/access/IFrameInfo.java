package fr.m2m.hal.access;

/**
 * Layout of the frames of a settings context. Addresses are from the frame start.
 */
public interface IFrameInfo {

	long getFrameSize(int frameId);

	boolean hasDataStatistics(int salvoId, int dataId);

	long getImageDataAddress(int frameId, int salvoId, int dataId);

	long getImageDataSize(int frameId, int salvoId, int dataId);
}
