package fr.m2m.hal;

import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.resources.IImpactDataEntry;

import java.io.IOException;
import java.util.Set;

/**
 * Review of recorded frames, without an instrument.
 */
public interface IPlatformFrameServices {

	IFrameAccess openDataEntry(IImpactDataEntry impactDataEntry, IGeneralPlatformProperties platformProperties)
			throws IOException;

	/**
	 * Concatenates the frames of the inputs into the destination, frame ids shifted so that the
	 * ranges of the inputs never overlap.
	 */
	IHAL.IMergeResult mergeDataEntries(IImpactDataEntry dstImpactDataFile, Iterable<IHAL.IMergeInput> mergeInput,
			IGeneralPlatformProperties platformProperties) throws IOException;

	/**
	 * Keeps in the entry only the frames whose ids are given.
	 */
	boolean generateNewDataEntries(IImpactDataEntry impactDataEntry, Set<Integer> frameIds,
			IGeneralPlatformProperties platformProperties) throws IOException;
}
