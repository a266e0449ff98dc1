/*
 * Specialises the generic TFM acquisition information generator for the normal Gekko firmware by
 * choosing its two frame-size calculators, one for the TFM firmware frames and one from the Gen1
 * software TFM code; all other arguments pass through unchanged.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gen1.fw.tfm.settings.frame.Gen1SwTFMFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;

import java.io.File;

public class GekkoNormalFwTFMAcquisitionInformationGenerator extends GekkoGenericFwTFMAcquisitionInformationGenerator {

	public GekkoNormalFwTFMAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final File fwRoot, final IHALFirmwareProperties fwProperties, final IPlatformTools platformTools) {
		// Both calculators are built from the same platformTools instance the superclass receives,
		// and their order is fixed by the superclass constructor.
		super(platformProperties, fwRoot, fwProperties, platformTools, new GekkoGenericFwTFMFrameSizeV13(platformTools), new Gen1SwTFMFrameSize(platformTools));
	}

}
