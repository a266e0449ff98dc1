package fr.m2m.hal;

/**
 * What an acquisition with given settings costs: frame size and per-salvo figures.
 */
public interface IAcquisitionInformation {

	int getFrameSize();
	int getSalvoCount();
	ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx);
}
