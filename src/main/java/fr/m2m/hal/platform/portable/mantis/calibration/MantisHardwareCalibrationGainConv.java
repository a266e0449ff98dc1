/*
 * Legacy conversion-gain calibration for Mantis, whose per-group calibration data is an EEPROM
 * block read through the shared data provider; only group 0 exists.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationGainConv extends HardwareCalibrationGainConvLegacy {
    private final IDataProvider dataProvider;
    
    public MantisHardwareCalibrationGainConv(final IDataProvider dataProvider, final int groupCount, final File calibrationFileRoot) {
        super(groupCount, calibrationFileRoot);
        this.dataProvider = dataProvider;
    }

    /**
     * Group 0 maps to the CalibrationGainConv0 system-info entry as an ASCII short block; any
     * other index throws HALInternalException, which matches the group count of 1 that
     * MantisHardwareCalibrationManager passes in.
     */
    @Override
    protected IEepromData createEpromBlock(final int groupIdx) {
        switch (groupIdx) {
            case 0:
                return new EepromBlockShortASCII(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv0);
            default:
                throw new HALInternalException("Invalid group conv " + groupIdx);
        }        
    }
}
