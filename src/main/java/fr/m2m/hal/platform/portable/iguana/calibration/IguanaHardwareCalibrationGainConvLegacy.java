/*
 * Supplies the EEPROM blocks for the legacy conv gain calibration, with the same group-to-id
 * mapping as the non-legacy class. Here each block is an EepromBlockShortASCII rather than a raw
 * block. The inherited calibration asks for the blocks by group index, and each one reads through
 * the stored data provider.
 */
package fr.m2m.hal.platform.portable.iguana.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class IguanaHardwareCalibrationGainConvLegacy extends HardwareCalibrationGainConvLegacy {

    private final IDataProvider dataProvider;
    /**
     * Instantiates a new hardware calibration gain conventional
     * @param dataProvider : The data provider
     * @param groupCount : Channel group count
     * @param calibrationFileRoot : Folder containing json calibration files
     */
    public IguanaHardwareCalibrationGainConvLegacy(IDataProvider dataProvider, int groupCount, File calibrationFileRoot) {
        super(groupCount, calibrationFileRoot);
        this.dataProvider = dataProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IEepromData createEpromBlock(int groupIdx) {
        // Group indices 0 and 1 are the only ones accepted, and any other index throws
        // HALInternalException.
        switch (groupIdx) {
            case 0:
                return new EepromBlockShortASCII(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv0);
            case 1:
                return new EepromBlockShortASCII(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv1);
            default:
                throw new HALInternalException("Invalid group conv " + groupIdx);
        }
    }

}
