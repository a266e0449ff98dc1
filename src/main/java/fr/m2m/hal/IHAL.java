package fr.m2m.hal;

import fr.m2m.resources.IImpactDataEntry;

/**
 * Types the host and the HAL exchange.
 */
public interface IHAL {

	/**
	 * One data entry to merge.
	 */
	interface IMergeInput {

		IImpactDataEntry getFile();
	}

	/**
	 * Frame id range each merged entry got in the destination.
	 */
	interface IMergeResult {

		int getFirstFrameId(IImpactDataEntry srcFile);

		int getLastFrameId(IImpactDataEntry srcFile);

		boolean isMergeOk();
	}
}
