/*
 * Specializes the generic TFM acquisition information generator for this platform by choosing the
 * frame-size objects it works with.
 */
package fr.m2m.hal.platform.portable.salamander.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gen1.fw.tfm.settings.frame.Gen1SwTFMFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;

import java.io.File;

public class SalamanderFwTFMAcquisitionInformationGenerator extends GekkoGenericFwTFMAcquisitionInformationGenerator {

    /**
     * @param platformProperties {@link IPlatformProperties}
     * @param fwRoot {@link File}
     * @param fwProperties {@link IHALFirmwareProperties}
     * @param platformTools {@link IPlatformTools}
     */
    public SalamanderFwTFMAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final File fwRoot, final IHALFirmwareProperties fwProperties, final IPlatformTools platformTools) {
        // Both frame-size objects are built from the same platform tools;
        // GekkoGenericFwTFMFrameSizeV13 is passed before Gen1SwTFMFrameSize, so their positions
        // must match what the generic generator's constructor expects.
        super(platformProperties, fwRoot, fwProperties, platformTools, new GekkoGenericFwTFMFrameSizeV13(platformTools), new Gen1SwTFMFrameSize(platformTools));
    }


}
