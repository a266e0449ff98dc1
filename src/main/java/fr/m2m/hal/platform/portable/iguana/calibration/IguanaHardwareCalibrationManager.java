/*
 * Builds the platform's calibration objects. The base manager receives the conv HT module count
 * from the platform properties, a fixed conv gain group count, the calibration folder and the
 * properties themselves. Its factory overrides then pair the stored data provider and folder with
 * each concrete calibration. The HTPA calibration takes no data provider and depends only on the
 * folder and a platform flag.
 */
package fr.m2m.hal.platform.portable.iguana.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPAPolarized;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationConv;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class IguanaHardwareCalibrationManager extends HardwareCalibrationManager {
	
	/**
	 * Passed both to the base manager and to the conv gain calibrations, and it must stay at 2.
	 * The conv gain classes only create EEPROM blocks for group indices 0 and 1, so a group 2
	 * would throw.
	 */
	private static final int GROUP_CONV_GAIN_COUNT = 2;

	/**
	 * The data provider and the folder are kept as fields because the factory methods need them
	 * after the super constructor has returned.
	 */
	final private IDataProvider dataProvider;
	final private IPlatformProperties platformProperties;
	final private File calibrationFileRoot;

	public IguanaHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties platformProperties, File calibrationFileRoot) {
		super(platformProperties.getConvHTModuleCount(), GROUP_CONV_GAIN_COUNT, calibrationFileRoot, platformProperties);
		this.dataProvider = dataProvider;
		this.platformProperties = platformProperties;
		this.calibrationFileRoot = calibrationFileRoot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy() {
		return new IguanaHardwareCalibrationGainConvLegacy(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IHardwareCalibrationPA createHardwareCalibrationGainPA() {
		return new IguanaHardwareCalibrationGainPA(dataProvider, calibrationFileRoot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IHardwareCalibrationChannel createHardwareCalibrationHTPA() {
		// The 50 ohm load setting is read from the platform properties at the moment the
		// calibration is created.
		return new HardwareCalibrationHTPAPolarized(calibrationFileRoot, platformProperties.useCharge50Ohm());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IHardwareCalibrationConv createHardwareCalibrationGainConv() {
		return new IguanaHardwareCalibrationGainConv(dataProvider, GROUP_CONV_GAIN_COUNT, calibrationFileRoot);
	}

}
