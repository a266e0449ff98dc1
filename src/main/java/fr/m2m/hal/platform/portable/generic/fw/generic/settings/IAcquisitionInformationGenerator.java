package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 * Computes the acquisition information of full settings, with the frame sizes of the firmware and
 * software frames.
 */
public interface IAcquisitionInformationGenerator {

	IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData data);

	IFrameSize getFrameSizeFw();

	IFrameSize getFrameSizeSw();
}
