package fr.m2m.hal;

/**
 * Acquisition information with the firmware and software frame sizes apart.
 */
public interface IAcquisitionInformationEx extends IAcquisitionInformation {

	int getFrameFwSize();
	int getFrameSwSize();
}
