/*
 * Gekko PA gain calibration, taking its data from a single raw short EEPROM block read through the
 * data provider.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoHardwareCalibrationGainPA extends HardwareCalibrationGainPA
{
    private final IDataProvider dataProvider;
    
    public GekkoHardwareCalibrationGainPA(IDataProvider dataProvider,
                                          File calibrationFileRoot)
    {
        super(calibrationFileRoot);
        this.dataProvider = dataProvider;
    }
    
    @Override
    protected IEepromData createEpromBlock()
    {
        // Unlike the gain conversion blocks, this one is read raw rather than as ASCII, and there
        // is a single block with no group index.
        return new EepromBlockShortRaw(dataProvider,
                                       IDataProvider.SystemInfoId.CalibrationGainPA);
    }
}
