/*
 * PA gain calibration for Mantis, whose calibration data is the CalibrationGainPA system-info
 * entry read as a raw short EEPROM block through the shared data provider.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationGainPA extends HardwareCalibrationGainPA {
    private final IDataProvider dataProvider;
    
    public MantisHardwareCalibrationGainPA(final IDataProvider dataProvider, final File calibrationFileRoot) {
        super(calibrationFileRoot);
        this.dataProvider = dataProvider;
    }   
    
    /**
     * Each call creates a new block object, and unlike the conversion gain it uses the raw short
     * format rather than ASCII.
     */
    @Override
    protected IEepromData createEpromBlock() {
        return new EepromBlockShortRaw(dataProvider, IDataProvider.SystemInfoId.CalibrationGainPA);
    }
}
