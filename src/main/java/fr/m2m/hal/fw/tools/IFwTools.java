package fr.m2m.hal.fw.tools;

import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;

/**
 * Tools of a firmware, handed to its support.
 */
public interface IFwTools {

	/**
	 * @return these tools as TFM tools; only the tools of a TFM firmware are
	 */
	IFwTFMTools asFwTFMTools();
}
