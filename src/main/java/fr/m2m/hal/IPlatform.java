package fr.m2m.hal;

import fr.cea.impact.util.VersionTools;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.resources.IEntry;

import java.io.File;
import java.util.List;

/**
 * A platform the host drives: open a firmware, send settings, acquire, display and record frames,
 * then close.
 */
public interface IPlatform {

	EnumPlatform getPlatform();

	IPlatformProperties getProperties();

	boolean isEmulationMode();

	/**
	 * @return whether this software version runs on the board (its CPU revision)
	 */
	boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId);

	List<EnumFirmwareCategory> getFirmwareCategoriesAvailable();

	/**
	 * @return what the settings would give on a firmware of this category, without the instrument
	 */
	IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData);

	/**
	 * @return the calibration tables, readable once a firmware is open
	 */
	ICalibrationManager getCalibrationManager();

	IIOManager getIOManager();

	/**
	 * @return bytes free for recording
	 */
	long getStorageFreeSpace();

	/**
	 * @return whether the recording stopped on a full storage (until the next one starts)
	 */
	boolean isStorageFull();

	/**
	 * @return the stream figures of the frame processors
	 */
	PerformanceData getPerformanceData();

	/**
	 * Opens the instrument on the firmware of this category (closing the one open).
	 */
	void openFirmware(EnumFirmwareCategory category);

	void closeFirmware();

	/**
	 * Checks, configures and sends settings (the acquisition, if started, starts again with them).
	 */
	void updateFullSettings(IFullSettingsData data);

	/**
	 * Lays partial settings over the current ones, then checks, configures and sends them.
	 */
	void updatePartialSettings(List<? extends IPartialSettingsGeneratorData> dataList);

	void startAcquisition();

	void setAcquisitionPause(boolean pause);

	void stopAcquisition();

	/**
	 * @return the frame to display, the latest one acquired (processed for TFM); lock it while
	 *         reading it
	 */
	IConcurrentFrame getFrameVisualization();

	/**
	 * Records the frames acquired from now on into the acquisition file.
	 */
	void startRecording();

	void stopRecording();

	/**
	 * @return false when there is no recording or it could not be copied
	 */
	boolean saveAcquisitionFileTo(IEntry acquisitionFile);

	boolean deleteAcquisitionFile();

	/**
	 * Writes the frame displayed, the settings and the processing contexts into dstFolder.
	 */
	void exportVisualizationDataWithInfo(File dstFolder);

	/**
	 * Stops recording and acquisition and closes the firmware.
	 */
	void close();
}
