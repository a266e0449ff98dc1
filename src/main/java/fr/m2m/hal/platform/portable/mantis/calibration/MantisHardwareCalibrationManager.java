/*
 * Mantis calibration manager that gives the generic manager one HT conversion group and one gain
 * conversion group, then supplies a factory for each calibration kind. Conversion gain uses the
 * legacy per-group EEPROM class, PA gain an EEPROM block, and HT PA a polarized file-based
 * calibration under the same root.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAPolarized;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationConv;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class MantisHardwareCalibrationManager extends HardwareCalibrationManager
{
    private static final int GROUP_CONV_HT_COUNT = 1;
    /**
     * Must stay 1 because MantisHardwareCalibrationGainConv only accepts group index 0 and throws
     * for any other.
     */
    private static final int GROUP_CONV_GAIN_COUNT = 1;

    /**
     * Kept so the factory methods can pass the same data provider and file root to every
     * calibration object they create.
     */
    private final IDataProvider dataProvider;
    private final File calibrationFileRoot;
    
    public MantisHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties, final File calibrationFileRoot)
    {
        super(GROUP_CONV_HT_COUNT, GROUP_CONV_GAIN_COUNT, calibrationFileRoot, platformProperties);
        this.dataProvider = dataProvider;
        this.calibrationFileRoot = calibrationFileRoot;
    }
    
    /**
     * The non-legacy conversion gain is not supported on Mantis and throws if the base class
     * requests it.
     */
    @Override
    protected IHardwareCalibrationConv createHardwareCalibrationGainConv()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy()
    {
        return new MantisHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationPA createHardwareCalibrationGainPA()
    {
        return new MantisHardwareCalibrationGainPA(dataProvider, calibrationFileRoot);
    }
    
    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationHTPA()
    {
        // Built from the calibration file root alone with the flag set to false; unlike the gain
        // factories it does not use the data provider.
        return new HardwareCalibrationHTPAPolarized(calibrationFileRoot, false);
    }
}
