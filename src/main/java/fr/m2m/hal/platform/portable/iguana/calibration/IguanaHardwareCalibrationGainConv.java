/*
 * Supplies the EEPROM blocks for the conv gain calibration. The inherited calibration asks for one
 * block per group index, and this class maps group 0 and group 1 to their own system info ids.
 * Each block is an EepromBlockShortRaw that reads through the stored data provider.
 */
package fr.m2m.hal.platform.portable.iguana.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConv;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class IguanaHardwareCalibrationGainConv extends HardwareCalibrationGainConv {

    /**
     * Kept from construction so that each block created later reads through the same provider.
     */
    private final IDataProvider dataProvider;
    /**
     * Instantiates a new hardware calibration gain conventional
     * @param dataProvider : The data provider
     * @param groupCount : Channel group count
     * @param calibrationFileRoot : Folder containing json calibration files
     */
    public IguanaHardwareCalibrationGainConv(IDataProvider dataProvider, int groupCount, File calibrationFileRoot) {
        super(groupCount, calibrationFileRoot);
        this.dataProvider = dataProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IEepromData createEpromBlock(int groupIdx) {
        // Only group indices 0 and 1 map to a stored id, and any other index throws
        // HALInternalException.
        switch (groupIdx) {
            case 0:
                return new EepromBlockShortRaw(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv0);
            case 1:
                return new EepromBlockShortRaw(dataProvider, IDataProvider.SystemInfoId.CalibrationGainConv1);
            default:
                throw new HALInternalException("Invalid group conv " + groupIdx);
        }
    }

}
