package fr.m2m.hal.platform.portable.generic.fw.generic.tools;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Base of the firmware tools: they work with the platform tools of their firmware.
 */
public abstract class AGekkoGenericFwGenericTools implements IFwTools {

	private final IPlatformTools platformTools;

	protected AGekkoGenericFwGenericTools(final IPlatformTools platformTools) {
		this.platformTools = platformTools;
	}

	protected IPlatformTools getPlatformTools() {
		return this.platformTools;
	}

	/**
	 * @throws HALUnsupportedOperationException when the firmware is not a TFM one
	 */
	@Override
	public IFwTFMTools asFwTFMTools() {
		if (this instanceof IFwTFMTools) {
			return (IFwTFMTools) this;
		}
		throw new HALUnsupportedOperationException("No TFM tools for " + this.getClass().getSimpleName());
	}
}
