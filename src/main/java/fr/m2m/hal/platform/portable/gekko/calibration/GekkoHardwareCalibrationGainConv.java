/*
 * Gekko gain conversion calibration in the legacy format, reading one short ASCII EEPROM block per
 * group through the data provider.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoHardwareCalibrationGainConv extends HardwareCalibrationGainConvLegacy
{
    /**
     * Kept because createEpromBlock needs it each time it builds a block.
     */
    private final IDataProvider dataProvider;
        
    public GekkoHardwareCalibrationGainConv(IDataProvider dataProvider,
                                            int groupCount,
                                            File calibrationFileRoot)
    {
        super(groupCount,
              calibrationFileRoot);
        this.dataProvider = dataProvider;
    }


    @Override
    protected IEepromData createEpromBlock(int groupIdx)
    {
        // Only group indexes 0 and 1 have a block, matching the group count of 2 that the Gekko
        // calibration manager passes in. An index such as 2 throws HALInternalException.
        switch(groupIdx)
        {
        case 0: return new EepromBlockShortASCII(dataProvider,
                                                 IDataProvider.SystemInfoId.CalibrationGainConv0);

        case 1: return new EepromBlockShortASCII(dataProvider,
                                                 IDataProvider.SystemInfoId.CalibrationGainConv1);
        default: throw new HALInternalException("Invalid group conv " + groupIdx);
        }
    }
}
