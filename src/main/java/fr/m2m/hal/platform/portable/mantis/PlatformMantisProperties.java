/*
 * Mantis platform properties on the generic Gen1 properties: no group or channel has conversion
 * crosstalk, and the platform id depends on emulation. The sensor revision selects a temperature
 * cut value, and each per-group pulse tension limit ignores the group index and returns the
 * matching global limit.
 */
package fr.m2m.hal.platform.portable.mantis;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGenericPropertiesGen1;

public class PlatformMantisProperties extends PlatformGenericPropertiesGen1 {
    public PlatformMantisProperties(final boolean isSimulated, final EnumMuxUS muxType) {
        super(isSimulated, muxType);
    }
    
    public boolean hasConvCrossTalk(final int groupIdx, final int channelIdx) {
        return false;
    }
    
    public EnumPlatform getPlatform() {
        return useEmulation() ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS;
    }
    
    /**
     * Revision 0 gives 75 and revision 1 gives 80; any other revision throws
     * HALUnsupportedOperationException.
     */
    @Override
    protected double convertTemperatureCutSensorRevision(final int HwSensorRev) {
        switch (HwSensorRev) {
            case 0:
                return 75;
            case 1:
                return 80;
            default:
                throw new HALUnsupportedOperationException();            
        }
    }
    
    /**
     * A single limit applies to every group, so groupIdx is never read here or in the three
     * overrides below.
     */
    @Override
    public double getPaPulseTensionMaxPerGroup(final int groupIdx) {
        return getPaPulseTensionMax();
    }
    
    @Override
    public double getPaPulseTensionMinPerGroup(final int groupIdx) {
        return getPaPulseTensionMin();
    }
    
    @Override
    public double getPaPulseTensionMaxPerGroupSettingFw(final int groupIdx) {
        return getPaPulseTensionMaxSettingFw();
    }
    
    @Override
    public double getPaPulseTensionMinPerGroupSettingFw(final int groupIdx) {
        return getPaPulseTensionMinSettingFw();
    }
}
