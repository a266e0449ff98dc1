/*
 * Gekko hardware calibration manager. The base class receives one HT group and two gain conversion
 * groups. The factory overrides build the Gekko legacy gain conversion and PA gain objects over
 * the EEPROM data provider, build the HTPA calibration from files only, and use the Iguana class
 * for the newer gain conversion.
 */
package fr.m2m.hal.platform.portable.gekko.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAGroup16;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationConv;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationGainConv;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoHardwareCalibrationManager extends HardwareCalibrationManager
{
    private final static int GROUP_CONV_HT_COUNT = 1;
    /**
     * GekkoHardwareCalibrationGainConv has blocks only for group indexes 0 and 1, which is exactly
     * what this count of 2 covers.
     */
    private final static int GROUP_CONV_GAIN_COUNT = 2;

    private final IDataProvider dataProvider;
    /**
     * Stored because the factory methods below need the data provider and the calibration root
     * after construction.
     */
    private final File calibrationFileRoot;
        
    public GekkoHardwareCalibrationManager(final IDataProvider dataProvider,
                                           final IPlatformProperties platformProperties,
                                           final File calibrationFileRoot)
    {
        super(GROUP_CONV_HT_COUNT,
              GROUP_CONV_GAIN_COUNT,
              calibrationFileRoot,
              platformProperties);

        this.dataProvider = dataProvider;
        this.calibrationFileRoot = calibrationFileRoot;
    }
    
    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy()
    {
        return new GekkoHardwareCalibrationGainConv(dataProvider,
                                                    GROUP_CONV_GAIN_COUNT,
                                                    calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationPA createHardwareCalibrationGainPA()
    {
        return new GekkoHardwareCalibrationGainPA(dataProvider,
                                                  calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationHTPA()
    {
        // The HTPA calibration is the only one built without the data provider, from the
        // calibration root alone.
        return new HardwareCalibrationHTPAGroup16(calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationConv createHardwareCalibrationGainConv()
    {
        // The non-legacy gain conversion reuses the Iguana implementation, with the same group
        // count of 2 and the same data provider.
        return new IguanaHardwareCalibrationGainConv(dataProvider,
                                                     GROUP_CONV_GAIN_COUNT,
                                                     calibrationFileRoot);
    }

}
