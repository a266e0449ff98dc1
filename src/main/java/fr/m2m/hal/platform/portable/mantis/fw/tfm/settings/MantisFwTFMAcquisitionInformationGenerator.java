/*
 * Acquisition information generator for this firmware that reuses the generic TFM generator. It
 * fixes the generator's two frame size helpers to GekkoGenericFwTFMFrameSizeV13 and
 * Gen1SwTFMFrameSize, both built on the platform tools it is given.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gen1.fw.tfm.settings.frame.Gen1SwTFMFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;

import java.io.File;

public class MantisFwTFMAcquisitionInformationGenerator extends GekkoGenericFwTFMAcquisitionInformationGenerator {

  public MantisFwTFMAcquisitionInformationGenerator(IPlatformProperties platformProperties,
      File fwRoot, IHALFirmwareProperties fwProperties, IPlatformTools platformTools) {
    super(
        platformProperties,
        fwRoot,
        fwProperties,
        platformTools,
        new GekkoGenericFwTFMFrameSizeV13(platformTools),
        new Gen1SwTFMFrameSize(platformTools)
    );
  }

}
