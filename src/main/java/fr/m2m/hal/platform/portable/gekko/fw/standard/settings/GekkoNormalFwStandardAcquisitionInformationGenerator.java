/*
 * Specialises the generic standard-firmware acquisition information generator for the normal Gekko
 * firmware. It only fixes which frame-size calculator the generic code uses and passes every other
 * argument through unchanged.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardFrameSizeV13;

import java.io.File;

public class GekkoNormalFwStandardAcquisitionInformationGenerator extends GekkoGenericFwStandardAcquisitionInformationGenerator {

	public GekkoNormalFwStandardAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final File fwRoot, final IHALFirmwareProperties fwProperties, final IPlatformTools tools) {
		// The frame-size calculator is built from the same tools instance given to the superclass,
		// so both work from one set of platform tools.
		super(platformProperties, fwRoot, fwProperties, tools, new GekkoGenericFwStandardFrameSizeV13(tools));
	}

}
