/*
 * Holds the platform properties, firmware properties, platform tools and two frame-size
 * calculators for the subclasses that build acquisition information. The firmware and software
 * frame-size calculators are public through the interface; the other three are reachable only by
 * subclasses. All five are fixed at construction. The settings generator reads the firmware
 * calculator to set the frame layout registers.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;

public abstract class AGenericFwGenericAcquisitionInformationGenerator implements IAcquisitionInformationGenerator {

    private final IPlatformProperties platformProperties;
    private final IHALFirmwareProperties fwProperties;
    private final IPlatformTools tools;
    /**
     * Frame layout used for the firmware-produced frame; the settings generator derives its block
     * addresses and sizes from this one.
     */
    private final IFrameSize frameSizeFw;
    /**
     * Second frame layout kept separately from the firmware one and returned as is by
     * getFrameSizeSw.
     */
    private final IFrameSize frameSizeSw;

    public AGenericFwGenericAcquisitionInformationGenerator(final IPlatformProperties platformProperties, final IHALFirmwareProperties fwProperties, final IPlatformTools tools, final IFrameSize frameSizeFw, final IFrameSize frameSizeSw) {
        this.platformProperties = platformProperties;
        this.fwProperties = fwProperties;
        this.tools = tools;
        this.frameSizeFw = frameSizeFw;
        this.frameSizeSw = frameSizeSw;
    }

    @Override
    public IFrameSize getFrameSizeFw() {
        return this.frameSizeFw;
    }

    @Override
    public IFrameSize getFrameSizeSw() {
        return this.frameSizeSw;
    }

    protected IPlatformProperties getPlatformProperties() {
        return this.platformProperties;
    }

    protected IHALFirmwareProperties getFwProperties() {
        return this.fwProperties;
    }

    protected IPlatformTools getTools() {
        return this.tools;
    }
}
