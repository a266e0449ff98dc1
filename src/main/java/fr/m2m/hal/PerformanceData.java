package fr.m2m.hal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stream figures of the acquisition: each frame processor reports what it produced over its last
 * interval; the host reads the totals.
 */
public class PerformanceData {

	/** Per processor instance: frame rate (frames/s) and data rate (bytes/s) */
	private final Map<Integer, double[]> swStreams = new ConcurrentHashMap<>();

	/**
	 * @param instanceId processor instance
	 * @param frameCount frames produced over the interval
	 * @param lastFrameSize size of the last frame produced (bytes)
	 * @param deltaNs length of the interval (ns)
	 */
	public void updateSwStream(final int instanceId, final long frameCount, final long lastFrameSize, final long deltaNs) {
		final double frameRate = frameCount / (deltaNs / 1e9);
		this.swStreams.put(instanceId, new double[] { frameRate, frameRate * lastFrameSize });
	}

	/**
	 * @return frames produced per second, all processors together
	 */
	public double getSwFrameRate() {
		return this.swStreams.values().stream().mapToDouble(stream -> stream[0]).sum();
	}

	/**
	 * @return bytes produced per second, all processors together
	 */
	public double getSwDataRate() {
		return this.swStreams.values().stream().mapToDouble(stream -> stream[1]).sum();
	}
}
