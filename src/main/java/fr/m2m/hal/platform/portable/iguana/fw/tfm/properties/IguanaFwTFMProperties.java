/*
 * Firmware TFM properties that pass frame version 13 to the parent and add one integer, the TFM
 * double-bank sample count maximum. That value is read only after the parent has loaded its own
 * keys.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.fw.properties.IIguanaFwTFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwTFMPropertiesGen2;

public class IguanaFwTFMProperties extends GekkoGenericFwTFMPropertiesGen2 implements IIguanaFwTFMProperties {
	private static final int FRAME_VERSION = 13;

	public static enum PropertyNames{TFMDoubleBankSampleCountMax}

	/** The TFM Double Bank Sample Count Max */
	private int tfmDoubleBankSampleCountMax;

	public IguanaFwTFMProperties() {
		super(FRAME_VERSION);
	}

	@Override
	protected void loadProperties(final PropertiesHelper props) {
		super.loadProperties(props);
		// Runs after the parent load so that the extra key is read from the same PropertiesHelper
		// once the inherited values are set.
		tfmDoubleBankSampleCountMax = props.getInt(PropertyNames.TFMDoubleBankSampleCountMax);
	}

	@Override
	public int getTFMDoubleBankSampleCountMax() {
		return tfmDoubleBankSampleCountMax;
	}

}
