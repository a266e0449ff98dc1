/*
 * Runs a fixed number of frame processing threads that share the same frame pools and performance
 * data, and forwards every control call to all of them in index order. Settings updates, firmware
 * category, clearing and export reach each thread, and isStarted reports on the first thread only.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IFramePool;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class FrameProcessPool {
	/**
	 * Read once when the class loads from the FrameProcess.ThreadCount system property, defaulting
	 * to 3; a non-numeric value makes parseInt throw, and 0 leaves the array empty, so isStarted
	 * would throw.
	 */
	public static final int FRAME_PROCESS_THREAD_COUNT = Integer.parseInt(System.getProperty("FrameProcess.ThreadCount", "3"));

	private final FrameProcessorThread[] threads;

	public FrameProcessPool(IFrameGeneratorPool frameAvailable, IFramePool frameUnprocessed, IFramePool frameProcessed, PerformanceData performanceData,
			IGeneralPlatformProperties platformProperties) {
		this.threads = new FrameProcessorThread[FRAME_PROCESS_THREAD_COUNT];
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i] = FrameProcessorThread.createInstance(frameAvailable, frameUnprocessed, frameProcessed, performanceData,
					platformProperties);
		}
	}

	public void updatePostProcessing(IFullSettingsDataGeneric settings, short currentSettingsMajorId, short currentSettingsMinorId,
			IFirmwareGenericSupport currentFwSupport) {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].updatePostProcessing(settings, currentSettingsMajorId, currentSettingsMinorId, currentFwSupport);
		}
	}

	public void start() {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].start();
		}
	}

	public void stop() {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].stop();
		}
	}

	public void clearContextSettings() {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].clearContextSettings();
		}
	}

	public boolean isStarted() {
		// Relies on start and stop always acting on all threads together, so the first thread
		// stands for the whole pool.
		return this.threads[0].isStarted();
	}

	public boolean exportContext(String rootDir, String prefixId) {
		boolean ret = true;
		for (int i = 0; i < this.threads.length; i++) {
			// Each thread gets its own suffix, e.g. prefix "run" becomes "run_Th0", "run_Th1", and
			// every thread exports even after a failure.
			ret = this.threads[i].exportContext(rootDir, prefixId + "_Th" + i) && ret;
		}
		return ret;
	}

	public void setFirmwareCategory(EnumFirmwareCategory category) {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].setFirmwareCategory(category);
		}
	}
}
