/*
 * Supplies acquisition information for the standard firmware of this platform by configuring the
 * generic generator with a V13 frame size calculator built from the platform tools.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardFrameSizeV13;

import java.io.File;

public class SalamanderFwStandardAcquisitionInformationGenerator extends GekkoGenericFwStandardAcquisitionInformationGenerator {

	public SalamanderFwStandardAcquisitionInformationGenerator(IPlatformProperties platformProperties, File fwRoot,
			IHALFirmwareProperties fwProperties, IPlatformTools tools) {
		// The frame size object shares the tools instance passed to the parent.
		super(platformProperties, fwRoot, fwProperties, tools, new GekkoGenericFwStandardFrameSizeV13(tools));
	}

}
