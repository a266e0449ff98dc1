/*
 * Supplies Salamander's calibration objects to the generic HardwareCalibrationManager. The
 * constructor hands the parent one conventional HT group, two conv gain groups, the calibration
 * root and the platform properties. Each overridden factory method then builds one kind of
 * calibration from the stored data provider and calibration root.
 */
package fr.m2m.hal.platform.portable.salamander.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationGainConv;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAPolarized;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationConv;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationGainConv;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Calibration manager for Salamander. Its gain blocks are the Gen1 EEPROM blocks of Gekko (two
 * conv gain groups), and its PA high tension has the two polarized groups of the platform.
 */
public class SalamanderHardwareCalibrationManager extends HardwareCalibrationManager
{
    /**
     * One conventional high-tension group, passed only to the parent.
     */
    private static final int GROUP_CONV_HT_COUNT = 1;
    /**
     * Shared by the parent and by both conv gain factories, so the legacy and current gain conv
     * calibrations cover the same number of groups.
     */
    private static final int GROUP_CONV_GAIN_COUNT = 2;
    private final IDataProvider dataProvider;
    private final File calibrationFileRoot;

    public SalamanderHardwareCalibrationManager(final IDataProvider dataProvider,
                                                final IPlatformProperties platformProperties,
                                                final File calibrationFileRoot)
    {
        // The factory methods below read dataProvider and calibrationFileRoot, which are assigned
        // only after this call returns, so they build usable objects only when invoked after
        // construction.
        super(GROUP_CONV_HT_COUNT, GROUP_CONV_GAIN_COUNT, calibrationFileRoot, platformProperties);
        this.dataProvider = dataProvider;
        this.calibrationFileRoot = calibrationFileRoot;
    }

    /**
     * The legacy gain conv calibration uses the Gekko class, while the current one below uses the
     * Iguana class, with the same group count and root.
     */
    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy()
    {
        return new GekkoHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationPA createHardwareCalibrationGainPA()
    {
        return new GekkoHardwareCalibrationGainPA(dataProvider, calibrationFileRoot);
    }

    @Override
    protected IHardwareCalibrationChannel createHardwareCalibrationHTPA()
    {
        // Built from the calibration root alone; the data provider plays no part in the PA high
        // tension calibration.
        return new HardwareCalibrationHTPAPolarized(calibrationFileRoot, false);
    }

    @Override
    protected IHardwareCalibrationConv createHardwareCalibrationGainConv()
    {
        return new IguanaHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
    }
}
