/*
 * Gekko platform properties on top of the generic first-generation ones. They give fixed answers
 * for cross-talk between converter channels, for the temperature cut sensor revision and for the
 * pulse tension groups, and every group shares the global pulse tension limits.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGenericPropertiesGen1;

public class PlatformGekkoNormalProperties extends PlatformGenericPropertiesGen1
{
    public PlatformGekkoNormalProperties(final boolean useEmulation,
                                         EnumMuxUS enumMuxUS)
    {
        super(useEmulation,
              enumMuxUS);
    }

    public boolean hasConvCrossTalk(final int rxCh, final int txCh)
    {
        // Cross-talk exists only inside the channel pairs 1–2 and 3–4, in either direction: (1,2)
        // and (2,1) are true, while (1,3) and (1,1) are false.
        return (((rxCh == 1) && (txCh == 2)) ||
                ((rxCh == 2) && (txCh == 1)) ||
                ((rxCh == 3) && (txCh == 4)) ||
                ((rxCh == 4) && (txCh == 3)));
    }

    public EnumPlatform getPlatform()
    {
        return useEmulation() ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;        
    }

    @Override
    protected double convertTemperatureCutSensorRevision(int revision)
    {
        // Only sensor revision 0 is known and yields 60.0; any other revision throws
        // HALUnsupportedOperationException.
        switch (revision)
        {
        case 0:
            return 60.0;
        default:
            throw new HALUnsupportedOperationException();
        }
    }

    @Override
    public int getPaPulseTensionGroupCount()
    {
        return 4;
    }

    
    /**
     * Per-group limits ignore groupIdx, so all four groups, and any out-of-range index, get the
     * same global maximum. The minimum and SettingFw variants below behave the same way.
     */
    @Override
    public double getPaPulseTensionMaxPerGroup(int groupIdx)
    {
        return getPaPulseTensionMax();
    }

    @Override
    public double getPaPulseTensionMinPerGroup(int groupIdx)
    {
        return getPaPulseTensionMin();
    }

    
    @Override
    public double getPaPulseTensionMaxPerGroupSettingFw(int groupIdx)
    {
        return getPaPulseTensionMaxSettingFw();
    }

    @Override
    public double getPaPulseTensionMinPerGroupSettingFw(int groupIdx)
    {
        return getPaPulseTensionMinSettingFw();
    }
}
