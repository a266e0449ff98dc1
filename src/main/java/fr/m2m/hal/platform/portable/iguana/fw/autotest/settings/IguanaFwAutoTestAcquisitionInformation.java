/*
 * Reports acquisition information for autotest settings, where only the frame size carries a
 * value. Firmware and software sizes both come from the same frame-size model applied to the
 * stored settings. There are no salvos, and the timing values are NaN.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;

public class IguanaFwAutoTestAcquisitionInformation implements IAcquisitionInformationEx {

    private final IFrameSize frameSize;
    private final IFullSettingsDataAutotest data;

    public IguanaFwAutoTestAcquisitionInformation(IFrameSize frameSize, IFullSettingsDataAutotest data) {
        this.frameSize = frameSize;
        this.data = data;
    }

    @Override
    public int getFrameSize() {
        // Same as the software size, which here equals the firmware size.
        return getFrameSwSize();
    }

    @Override
    public int getSalvoCount() {
        // Always zero, so no salvo index is valid.
        return 0;
    }

    @Override
    public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx) {
        // With a salvo count of 0, every index is rejected.
        throw new UnsupportedOperationException();
    }

    public double getMechanicalSpeedMax() {
        return Double.NaN;
    }

    @Override
    public int getFrameFwSize() {
        // Recomputed from data on each call rather than cached.
        return frameSize.getFrameSize(data);
    }

    @Override
    public int getFrameSwSize() {
        return frameSize.getFrameSize(data);
    }

    public double getCurrentTimerFrequency() {
        return Double.NaN;
    }

    public double getDurationAtMaxFreq() {
        return Double.NaN;
    }

    public double getCurrentDuration() {
        return Double.NaN;
    }

}
