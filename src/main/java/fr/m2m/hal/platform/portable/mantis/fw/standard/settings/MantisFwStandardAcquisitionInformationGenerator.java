/*
 * Mantis acquisition information generator that reuses the generic standard-firmware generator and
 * plugs in the V13 frame-size computation built on the same platform tools.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardFrameSizeV13;

import java.io.File;

public class MantisFwStandardAcquisitionInformationGenerator extends GekkoGenericFwStandardAcquisitionInformationGenerator {
    public MantisFwStandardAcquisitionInformationGenerator(IPlatformProperties platformProperties, File fwRoot, IHALFirmwareProperties fwProperties, IPlatformTools tools) {
        super(platformProperties, fwRoot, fwProperties, tools, new GekkoGenericFwStandardFrameSizeV13(tools));
    }
}
