package fr.m2m.hal.platform.portable.iguana.calibration;

import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Phased-array gain calibration. Unlike the conventional ones, it has no groups and uses a single
 * raw EEPROM block.
 */
public class IguanaHardwareCalibrationGainPA extends HardwareCalibrationGainPA {

    private final IDataProvider dataProvider;
    /**
     * Instantiates a new hardware calibration gain PA
     * @param dataProvider : The data provider
     * @param calibrationFileRoot : Folder containing json calibration files
     */
    public IguanaHardwareCalibrationGainPA(IDataProvider dataProvider, File calibrationFileRoot) {
        super(calibrationFileRoot);
        this.dataProvider = dataProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IEepromData createEpromBlock() {
        // A new block wrapper is built on every call, always on CalibrationGainPA.
        return new EepromBlockShortRaw(dataProvider, IDataProvider.SystemInfoId.CalibrationGainPA);
    }

}
