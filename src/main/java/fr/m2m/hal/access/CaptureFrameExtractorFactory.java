package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

/**
 * Gives the extractor of the frames characterized like a given frame.
 */
public class CaptureFrameExtractorFactory {

	private final IFrameCharacteristics frameCharacteristics;

	/**
	 * @param frameCharacteristics characteristics given by FrameCharacterizer
	 */
	public CaptureFrameExtractorFactory(final IFrameCharacteristics frameCharacteristics) {
		this.frameCharacteristics = frameCharacteristics;
	}

	public IFrameExtractor create() {
		return (IFrameExtractor) this.frameCharacteristics;
	}
}
