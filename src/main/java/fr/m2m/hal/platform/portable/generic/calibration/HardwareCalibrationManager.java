/*
 * Holds five calibration tables (conversion gain in a legacy or current form, conversion HT, PA
 * gain, PA HT) and gives the settings layer access to them. initialize() builds any table that is
 * still null, with subclasses supplying every table except conversion HT, then initializes them in
 * a fixed order and stops at the first failure; refresh() drops all tables and runs initialize()
 * again. checkCalibration compares each table's raw and linearized min/max against platform limits
 * and settings-generator limits, then logs and throws every violation at once. The platform flag
 * enableGainConvCalibrationLegacy picks which conversion gain table is built, checked, used and
 * printed. The linearize methods, the checks and toString read the tables directly, so
 * initialize() must have succeeded first.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

/**
 * Subclasses choose the concrete gain and PA HT tables; the conversion HT table is always a
 * HardwareCalibrationHTConv built here.
 */
public abstract class HardwareCalibrationManager implements IHardwareCalibrationManagerExtended {

	private IHardwareCalibrationChannel calibConvGainLegacy;
	private IHardwareCalibrationConv calibConvGain;
	private IHardwareCalibrationChannel calibConvHT;
	private IHardwareCalibrationPA calibPAGain;
	private IHardwareCalibrationChannel calibPAHT;
	/**
	 * Becomes true only after every table initializes successfully; refresh() clears it before
	 * rebuilding.
	 */
	private boolean initialized = false;
	
	private final int groupConvGainCount;
	private final IPlatformProperties platformProperties;
	private final File calibrationFileRoot;

	/**
	 * Only stores configuration; no table exists until initialize() runs.
	 */
	public HardwareCalibrationManager(int groupConvHTCount, int groupConvGainCount, File calibrationFileRoot, IPlatformProperties platformProperties) {
		super();
		this.groupConvGainCount = groupConvGainCount;
		this.calibrationFileRoot = calibrationFileRoot;
		this.platformProperties = platformProperties;
	}
	
	protected abstract IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy();
	protected abstract IHardwareCalibrationPA createHardwareCalibrationGainPA();
	protected abstract IHardwareCalibrationChannel createHardwareCalibrationHTPA();
	protected abstract IHardwareCalibrationConv createHardwareCalibrationGainConv();

	@Override
	public void checkCalibration(ISettingsGeneratorPortable settingsGenerator) {

		// Every check appends to this builder instead of returning early, so a single exception
		// reports all violations together.
		final StringBuilder sbStatus = new StringBuilder();
		// Checks #1 and #2 require each raw conversion HT table to cover the platform pulse range,
		// with min <= platform min and max >= platform max. For example, a platform min of 5 V
		// with a table min of 8 V adds error #1.
		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
			if (platformProperties.getConvPulseTensionMin() < calibConvHT.getMinValue(i)) {
				sbStatus.append("[ERROR] #1 Calibration HT Conv #" + i + " min value (" + calibConvHT.getMinValue(i)
						+ ") must be <= " + platformProperties.getConvPulseTensionMin() + "V\n");
			}
		}
		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
			if (platformProperties.getConvPulseTensionMax() > calibConvHT.getMaxValue(i)) {
				sbStatus.append("[ERROR] #2 Calibration HT Conv #" + i + " max value (" + calibConvHT.getMaxValue(i)
						+ ") must be >= " + platformProperties.getConvPulseTensionMax() + "V\n");
			}
		}
		// Checks #3 and #4 require the linearized table endpoints to stay inside the range the
		// firmware setting accepts.
		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
			double minLin = calibConvHT.linearizeValue(i, calibConvHT.getMinValue(i));
			if (minLin < platformProperties.getConvPulseTensionMinSettingFw()) {
				sbStatus.append("[ERROR] #3 Calibration HT Conv #" + i + " min linearized value (" + minLin
						+ ") must be >= " + platformProperties.getConvPulseTensionMinSettingFw() + "V\n");
			}
		}
		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
			double maxLin = calibConvHT.linearizeValue(i, calibConvHT.getMaxValue(i));
			if (maxLin > platformProperties.getConvPulseTensionMaxSettingFw()) {
				sbStatus.append("[ERROR] #4 Calibration HT Conv #" + i + " max value (" + maxLin + ") must be <= "
						+ platformProperties.getConvPulseTensionMaxSettingFw() + "V\n");
			}
		}
		// These checks run only when the setting exists. Its name comes from index 0, which gives
		// "hv_pulse_voltage_conv" for a single table and "hv_pulse_voltage_conv1" when there are
		// several.
		if (settingsGenerator.settingExists(toString(SettingName.CONV_HT, 0))) {
			double settingConvHTMin = settingsGenerator.getSettingMinValue(toString(SettingName.CONV_HT, 0));
			double settingConvHTMax = settingsGenerator.getSettingMaxValue(toString(SettingName.CONV_HT, 0));
			for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
				double minLin = calibConvHT.linearizeValue(i, calibConvHT.getMinValue(i));
				if (minLin < settingConvHTMin) {
					sbStatus.append("[ERROR] #5 Calibration HT Conv #" + i + " min linearized value (" + minLin
							+ ") must be >= " + settingConvHTMin + "V\n");
				}
			}
			for (int i = 0; i < calibConvHT.getCalibrationTableCount(); i++) {
				double maxLin = calibConvHT.linearizeValue(i, calibConvHT.getMaxValue(i));
				if (maxLin > settingConvHTMax) {
					sbStatus.append("[ERROR] #6 Calibration HT Conv #" + i + " max linearized value (" + maxLin
							+ ") must be <= " + settingConvHTMax + "V\n");
				}
			}
		}
		// PA HT checks use per-group platform limits, so table i is compared with group i.
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			if (platformProperties.getPaPulseTensionMinPerGroup(i) < calibPAHT.getMinValue(i)) {
				sbStatus.append("[ERROR] #7 Calibration HT PA #" + i + " min value (" + calibPAHT.getMinValue(i)
						+ ") must be <= " + platformProperties.getPaPulseTensionMinPerGroup(i) + "V\n");
			}
		}
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			if (platformProperties.getPaPulseTensionMaxPerGroup(i) > calibPAHT.getMaxValue(i)) {
				sbStatus.append("[ERROR] #8 Calibration HT PA #" + i + " max value (" + calibPAHT.getMaxValue(i)
						+ ") must be >= " + platformProperties.getPaPulseTensionMaxPerGroup(i) + "V\n");
			}
		}
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			double minLin = calibPAHT.linearizeValue(i, calibPAHT.getMinValue(i));
			if (minLin < platformProperties.getPaPulseTensionMinPerGroupSettingFw(i)) {
				sbStatus.append("[ERROR] #9 Calibration HT PA #" + calibPAHT.getChannelName(i)
						+ " min linearized value (" + minLin + ") must be >= "
						+ platformProperties.getPaPulseTensionMinPerGroupSettingFw(i) + "V\n");
			}
		}
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			double maxLin = calibPAHT.linearizeValue(i, calibPAHT.getMaxValue(i));
			if (maxLin > platformProperties.getPaPulseTensionMaxPerGroupSettingFw(i)) {
				sbStatus.append("[ERROR] #10 Calibration HT PA #" + calibPAHT.getChannelName(i)
						+ " max value (" + maxLin + ") must be <= "
						+ platformProperties.getPaPulseTensionMaxPerGroupSettingFw(i) + "V\n");
			}
		}
		// Unlike the conversion HT checks, these read the settings without a settingExists guard.
		// Index 0 maps to "hv_pulse_voltage_pa1", index 1 to "hv_pulse_voltage_pa2".
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			double settingPaHTMin = settingsGenerator.getSettingMinValue(toString(SettingName.PA_HT, i));
			double minLin = calibPAHT.linearizeValue(i, calibPAHT.getMinValue(i));
			if (minLin < settingPaHTMin) {
				sbStatus.append("[ERROR] #11 Calibration HT PA #" + i + " min linearized value (" + minLin
						+ ") must be >= " + settingPaHTMin + "V\n");
			}
		}
		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); i++) {
			double settingPaHTMax = settingsGenerator.getSettingMaxValue(toString(SettingName.PA_HT, i));
			double maxLin = calibPAHT.linearizeValue(i, calibPAHT.getMaxValue(i));
			if (maxLin > settingPaHTMax) {
				sbStatus.append("[ERROR] #12 Calibration HT PA #" + i + " max linearized value (" + maxLin
						+ ") must be <= " + settingPaHTMax + "V\n");
			}
		}
		
		// In legacy mode the raw gain range is checked against fixed bounds of 0.0 and 40.0. Table
		// i is read at channel index 2*i, so i=1 reads channel 2.
		if(platformProperties.enableGainConvCalibrationLegacy()) {
			double gainMin = 0.0;
			double gainMax = 40.0;
			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); i++) {

				if (gainMin < calibConvGainLegacy.getMinValue(2 * i)) {
					sbStatus.append("[ERROR] #13 Calibration Gain Conv #" + i + " min value ("
							+ calibConvGainLegacy.getMinValue(2 * i) + ") must be <= 0.0V\n");
				}
			}
			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); i++) {

				if (gainMax > calibConvGainLegacy.getMaxValue(2 * i)) {
					sbStatus.append("[ERROR] #14 Calibration Gain Conv #" + i + " max value ("
							+ calibConvGainLegacy.getMaxValue(2 * i) + ") must be >= 40.0V\n");
				}
			}
			// GAIN_ANA maps to "daca_offset" whatever the index, so one setting bounds every
			// legacy table.
			double settingConvGainMin = settingsGenerator.getSettingMinValue(toString(SettingName.GAIN_ANA, 0));
			double settingConvGainMax = settingsGenerator.getSettingMaxValue(toString(SettingName.GAIN_ANA, 0));
			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); i++) {
				double minLin = calibConvGainLegacy.linearizeValue(2 * i, calibConvGainLegacy.getMinValue(2 * i));
				if (minLin < settingConvGainMin) {
					sbStatus.append("[ERROR] #15 Calibration Gain Conv #" + i + " min linearized value (" + minLin
							+ ") must be >= " + settingConvGainMin + "V\n");
				}
			}
			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); i++) {
				double maxLin = calibConvGainLegacy.linearizeValue(2 * i, calibConvGainLegacy.getMaxValue(2 * i));
				if (maxLin > settingConvGainMax) {
					sbStatus.append("[ERROR] #16 Calibration Gain Conv #" + i + " max linearized value (" + maxLin
							+ ") must be <= " + settingConvGainMax + "V\n");
				}
			}
		}
		
		// An empty result means every check passed; otherwise the full list is logged and then
		// thrown.
		String res = sbStatus.toString();
		if(!res.isEmpty()) {
			LogSettings.printLn("\n" + res);
			throw new HALInternalException(res);
		}
	}

	/**
	 * Creates only the tables that are still null, so repeated calls reuse existing objects. It
	 * then initializes them in the order conversion gain, conversion HT, PA gain, PA HT and
	 * returns false at the first failure, leaving initialized unchanged and keeping any tables
	 * already built.
	 */
	@Override
	public boolean initialize() {
		if(platformProperties.enableGainConvCalibrationLegacy()) {
			if (null == calibConvGainLegacy) {
				calibConvGainLegacy = createHardwareCalibrationGainConvLegacy();
			}
		}else {
			if (null == calibConvGain) {
				calibConvGain = createHardwareCalibrationGainConv();
			}
		}
		// The table is sized from the platform's HT module count and its maximum emission channel
		// count, and reads from calibrationFileRoot.
		if (null == calibConvHT) {
			calibConvHT = new HardwareCalibrationHTConv(platformProperties.getConvHTModuleCount(), platformProperties.getCountOfConvChannelEmissionMax(),
					calibrationFileRoot);
		}
		if (null == calibPAGain) {
			calibPAGain = createHardwareCalibrationGainPA();
		}
		if (null == calibPAHT) {
			calibPAHT = createHardwareCalibrationHTPA();
		}

		// Only the conversion gain table chosen by the flag is initialized; the other one stays
		// null.
		if(platformProperties.enableGainConvCalibrationLegacy()) {
			if (!calibConvGainLegacy.initialize()) {
				return false;
			}
		}else {
			if (!calibConvGain.initialize()) {
				return false;
			}
		}
		if (!calibConvHT.initialize()) {
			return false;
		}
		if (!calibPAGain.initialize()) {
			return false;
		}
		if (!calibPAHT.initialize()) {
			return false;
		}
		initialized  = true;
		return true;
	}
	
	/**
	 * Nulling every table forces initialize() to build new instances, which reloads all
	 * calibration data.
	 */
	@Override
	public boolean refresh() {
		this.initialized  = false;
		this.calibConvGainLegacy = null;
		this.calibConvGain = null;
		this.calibConvHT = null;
		this.calibPAGain = null;
		this.calibPAHT = null;
		return initialize();
	}
	
	@Override
	public boolean hasBeenInitialized() {
		return initialized;
	}

	/**
	 * In non-legacy mode the gain passes through unchanged, because conversion gain correction is
	 * instead pushed to the firmware through
	 * configureLinearizationSettings(IChunkCalibrationConvSetter).
	 */
	@Override
	public double linearizeConvAnalogicGain(int channelIdx, double analogicGain) {
		if(platformProperties.enableGainConvCalibrationLegacy()) {
			double anaLin = calibConvGainLegacy.linearizeValue(channelIdx, analogicGain);
			LogSettings.printLn("Conv ga=" + analogicGain + " lin=" + anaLin);
			return anaLin;
		}else {
			return analogicGain;
		}
	}

	@Override
	public double linearizeConvHT(int channelIdx, double voltage) {
		double htLin = calibConvHT.linearizeValue(channelIdx, voltage);
		LogSettings.printLn("Conv ht=" + voltage + " lin=" + htLin);
		return htLin;
	}

	@Override
	public double linearizePaHT(int channelIdx, double voltage) {
		double htLin = calibPAHT.linearizeValue(channelIdx, voltage);
		LogSettings.printLn("PA ht" + calibPAHT.getChannelName(channelIdx) + " =" + voltage + " lin=" + htLin);
		return htLin;
	}
	
	@Override
	public void configureLinearizationSettings(IChunkCalibrationPASetter setter) {
		calibPAGain.configureLinearizationSettings(setter);
	}

	/**
	 * Does nothing in legacy mode, where correction happens in software through
	 * linearizeConvAnalogicGain.
	 */
	@Override
	public void configureLinearizationSettings(IChunkCalibrationConvSetter setter) {
		if(!platformProperties.enableGainConvCalibrationLegacy()) {
			calibConvGain.configureLinearizationSettings(setter);
		}
	}

	/**
	 * Every table except the unused conversion gain variant is printed, so initialize() must have
	 * run or the dereferences fail.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("-------------------------------------------------------------\n");
		sb.append("|             Hardware calibration tables                   |\n");
		sb.append("-------------------------------------------------------------\n");
		sb.append("Calibration conv gain legacy (db2db):");
		sb.append(platformProperties.enableGainConvCalibrationLegacy() ? "[ENABLE]\n" : "[DISABLED]\n");
		if(platformProperties.enableGainConvCalibrationLegacy()) {
			sb.append(calibConvGainLegacy.toString());
			sb.append("\n");
		}else {
			sb.append(calibConvGain.toString());
			sb.append("\n");
		}
		sb.append(calibConvHT.toString());
		sb.append("\n");
		sb.append(calibPAGain.toString());
		sb.append("\n");
		sb.append(calibPAHT.toString());
		sb.append("\n");

		sb.append("-------------------------------------------------------------\n");
		sb.append("-------------------------------------------------------------\n");

		return sb.toString();
	}
	
	/**
	 * Maps each kind of setting to the name the settings generator uses.
	 */
	protected enum SettingName { GAIN_ANA, PA_HT, CONV_HT };
	/**
	 * iteration is zero-based while the setting suffixes are one-based, for example PA_HT with
	 * iteration 0 gives "hv_pulse_voltage_pa1". CONV_HT reads calibConvHT, so it needs an
	 * initialized manager.
	 */
	protected String toString(SettingName settingName, int iteration) {
		switch (settingName) {
		case GAIN_ANA:
			return "daca_offset";
		case PA_HT:
			return "hv_pulse_voltage_pa" + (iteration+1);
		case CONV_HT:
			if(calibConvHT.getCalibrationTableCount() > 1) {
				return "hv_pulse_voltage_conv" + (iteration+1);
			}else {
				return "hv_pulse_voltage_conv";
			}
		default:
			throw new HALUnsupportedOperationException();
		}
	}

	@Override
	public int getGroupConvGainCount() {
		return groupConvGainCount;
	}

	@Override
	public int getGroupPAGainCount() {
		return 1;
	}

	@Override
	public boolean useCalibConvGainLegacy() {
		return platformProperties.enableGainConvCalibrationLegacy();
	}

	/**
	 * These getters return null before initialize(), and the conversion gain variant that the flag
	 * does not select stays null.
	 */
	@Override
	public IHardwareCalibrationConv getCalibConvGain() {
		return calibConvGain;
	}

	@Override
	public IHardwareCalibrationChannel getCalibConvGainLegacy() {
		return calibConvGainLegacy;
	}

	@Override
	public IHardwareCalibrationChannel getCalibConvHT() {
		return calibConvHT;
	}

	@Override
	public IHardwareCalibrationPA getCalibPAGain() {
		return calibPAGain;
	}

	@Override
	public IHardwareCalibrationChannel getCalibPAHT() {
		return calibPAHT;
	}
}
