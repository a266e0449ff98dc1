/*
 * Produces acquisition information for autotest settings using a single V13 frame-size model. The
 * model is created once per generator and shared by every information object it returns and by
 * both the firmware and software frame-size queries.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame.IguanaFwAutotestFrameSizeV13;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;

public class IguanaFwAutoTestAcquisitionInformationGenerator implements IAcquisitionInformationGenerator {

    private final IFrameSize frameSize;

    public IguanaFwAutoTestAcquisitionInformationGenerator() {
        // One instance serves as both the firmware and the software frame-size model.
        this.frameSize = new IguanaFwAutotestFrameSizeV13();
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData data) {
        // The cast requires autotest settings; any other IFullSettingsData throws
        // ClassCastException here.
        final IFullSettingsDataAutotest settings = (IFullSettingsDataAutotest) data;
        // Each call returns a new object that keeps a reference to data and computes sizes from it
        // on demand.
        return new IguanaFwAutoTestAcquisitionInformation(frameSize, settings);
    }

    @Override
    public IFrameSize getFrameSizeFw() {
        return frameSize;
    }

    @Override
    public IFrameSize getFrameSizeSw() {
        return frameSize;
    }
}
