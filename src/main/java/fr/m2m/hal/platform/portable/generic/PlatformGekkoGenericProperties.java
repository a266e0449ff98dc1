/*
 * Holds a platform's hardware limits and thresholds: channel and coder counts, storage, memory and
 * FIFO sizes, FIR frequency, PRF, pulse tension and width ranges, and battery and temperature
 * levels. The constructor fixes the hardware-dependent parts from HwIdentification (platform and
 * cut sensor revisions, calibration date) and builds the touch screen, CPU and OS property
 * objects. load then reads a properties file and fills the numeric and boolean fields, so their
 * getters return zero or false until load has run. Most getters return stored fields, while a few
 * derive values from the multiplexer setting, the cut sensor revision or per-battery maps with a
 * DEFAULT fallback.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.cea.impact.core.LogSettings;
import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.ICPUProperties;
import fr.m2m.hal.platform.IGPUProperties;
import fr.m2m.hal.platform.IOSProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.ITouchScreenProperties;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public abstract class PlatformGekkoGenericProperties implements IPlatformProperties
{
	/**
	 * Keys passed to the PropertiesHelper getters in loadProperties to pick out each value of the
	 * file.
	 */
	public enum PropertyNames {
		CountOfCoderMax,
		CountOfPAChannelMax,
		CountOfPAChannelReceptionMax,
		CountOfPAChannelEmissionMax,
		CountOfConvChannelMax,
		CountOfConvChannelEmissionMax,
		CountOfConvChannelReceptionMax,
		CountOfCustomChannelTofdMax,
		StorageSpeedMax,
		StorageReservedFreeSpaceSize,
		PhysicalMemoryReservedFreeSpaceSize,
		PagingFileReservedFreeSpaceSize,
		FifoFrameUnprocessedSizeMax,
		FifoFrameProcessedSizeMax,
		FifoFameToWriteSizeMax,
		FrameSimulataneousUpdatedCountMax,
		MonoFIRFreqMin,
		MonoFIRFreqMax,
		PaFIRFreqMin,
		PaFIRFreqMax,
		FIRFreqMinEnableIIR,
		PaPulserIntensityMax,
		PaPulserGroupIntensityMax,
		ConvPulserIntensityMax,
		ApodizationEnabled,
		ApodizationCoafA4,
		ApodizationCoafA3,
		ApodizationCoafA2,
		ApodizationCoafA1,
		ApodizationCoafA0,
		PrfMin,
		PrfMax,
		PaPulseTensionMin,
		PaPulseTensionMax,
		PaPulseTensionMin_SettingFw,
		PaPulseTensionMax_SettingFw,
		PaPulseTensionMin_50Ohm,
		PaPulseTensionMax_50Ohm,
		PaPulseTensionMin_50Ohm_SettingFw,
		PaPulseTensionMax_50Ohm_SettingFw,
		ConvPulseTensionMin,
		ConvPulseTensionMax,
		ConvPulseTensionMin_SettingFw,
		ConvPulseTensionMax_SettingFw,
		ConvHTModuleCount,
		BatteryFullLevel,
		BatteryWarningLevel,
		BatteryCriticalLevel,
		BatteryShutdownLevel,
		SystemTemperatureWarningLevel_CutSensorRevA,
		SystemTemperatureShutdownLevel_CutSensorRevA,
		SystemTemperatureWarningLevel_CutSensorRevB,
		SystemTemperatureShutdownLevel_CutSensorRevB,
		EnableGainConvCalibrationLegacy,
		AllowTFMDoubleBankMode,
		UseCharge50Ohm,	
		PaPulseWidthMin,
		PaPulseWidthMax,
		PaPulseWidthResolution,
		ConvPulseWidthMin,
		ConvPulseWidthMax,
		ConvPulseWidthResolution
	};

	private final boolean useEmulation;
	private final ITouchScreenProperties touchScreenProperties;
	private final ICPUProperties cpuProperties;
	private final IOSProperties osProperties;
	private int countOfCoderMax;
	private int countOfPAChannelMax;
	private int countOfPAChannelReceptionMax;
	private int countOfPAChannelEmissionMax;
	private int countOfConvChannelMax;
	private int countOfConvChannelEmissionMax;
	private int countOfConvChannelReceptionMax;
	private int countOfCustomChannelTofdMax;
	private double storageSpeedMax;
	private double storageReservedFreeSpaceSize;
	private double physicalMemoryReservedFreeSpaceSize;
	private double pagingFileReservedFreeSpaceSize;
	private double fifoFrameUnprocessedSizeMax;
	private double fifoFrameProcessedSizeMax;
	private double fifoFameToWriteSizeMax;
	private int frameSimulataneousUpdatedCountMax;
	private double monoFIRFreqMin;
	private double monoFIRFreqMax;
	private double paFIRFreqMin;
	private double paFIRFreqMax;
	/**
	 * Set once in the constructor by using the hardware's raw revision number as an index into the
	 * Revision constants.
	 */
	private final Revision platformRevision;
	/**
	 * Chooses between the RevA and RevB system temperature levels in the two temperature getters.
	 */
	private final Revision temperatureCutSensorRevision;
	private final Date calibrationDate;
	private double prfMin;
	private double prfMax;
	private double paPulseTensionMin;
	private double paPulseTensionMax;
	private double paPulseTensionMinSettingFw;
	private double paPulseTensionMaxSettingFw;
	private double convPulseTensionMin;
	private double convPulseTensionMax;
	private double convPulseTensionMinSettingFw;
	private double convPulseTensionMaxSettingFw;
	private int convHTModuleCount;
	/**
	 * Multiplexer setting given by the subclass. Its PA emission and reception counts are what the
	 * matching getters report, and loadProperties checks them against the file's limits.
	 */
	private final EnumMuxUS enumMuxUS;
	private int batteryFullLevel;
	private int batteryWarningLevel;
	private int batteryCriticalLevel;
	private int batteryShutdownLevel;
	private double systemTemperatureWarningLevel_cutSensorRevA;
	private double systemTemperatureShutdownLevel_cutSensorRevA;
	private double systemTemperatureWarningLevel_cutSensorRevB;
	private double systemTemperatureShutdownLevel_cutSensorRevB;
	
	/**
	 * Keyed by the uppercased battery reference that follows the prefix in a property name; the
	 * key DEFAULT is the fallback. Entries are never removed, so they survive a second load unless
	 * overwritten, and the getters add one entry for each unknown reference looked up.
	 */
	private final Map<String, Double> batteryTemperatureShutdownLevelMap = new HashMap<>();
	private final Map<String, Double> batteryTemperatureWarningLevelMap = new HashMap<>();
	
	private boolean enableGainConvCalibrationLegacy;
	private boolean allowTFMDoubleBankMode;

	private double paPulseWidthMin;
	private double paPulseWidthMax;
	private double paPulseWidthResolution;
	
	private double convPulseWidthMin;
	private double convPulseWidthMax;
	private double convPulseWidthResolution;

	protected PlatformGekkoGenericProperties(boolean useEmulation, EnumMuxUS enumMuxUS)
	{
		this.useEmulation = useEmulation;
		this.enumMuxUS = enumMuxUS;
		// These factory calls run before any subclass constructor body, so createOSProperties
		// implementations see subclass fields still at their default values.
		this.touchScreenProperties = createTouchScreenProperties(useEmulation);
		this.cpuProperties = createCPUProperties(useEmulation);
		this.osProperties = createOSProperties(useEmulation);
		// The raw number is an index into the Revision constants, e.g. 0 selects the first one; a
		// number equal to or above the constant count throws HALInternalException.
		int revision = HwIdentification.get().getPlatformRevision();
		if( revision >= Revision.values().length)
		{
			throw new HALInternalException("Invalid platform revision");
		}
		this.platformRevision = Revision.values()[revision];
		// Checked the same way as the platform revision; getSystemTemperatureWarningLevel and
		// getSystemTemperatureShutdownLevel read the result.
		int temperatureCutSensorRevision = HwIdentification.get().getTemperatureCutSensorRevision();
		if( temperatureCutSensorRevision >= Revision.values().length)
		{
			throw new HALInternalException("Invalid temperatureCutSensor revision");
		}
		this.temperatureCutSensorRevision = Revision.values()[temperatureCutSensorRevision];
		// Null stands for an uncalibrated unit; isCalibrated tests exactly this.
		this.calibrationDate = HwIdentification.get().isCalibrated() ? HwIdentification.get().getCalibrationDate() : null; 
	}

	protected boolean useEmulation()
	{
		return useEmulation;
	}

	/**
	 * Reading the file must succeed before any field is touched. An IOException becomes a
	 * HALInternalException that names the absolute path, and the fields then keep their previous
	 * values.
	 */
	public void load(File propertiesFile)
	{ 
		PropertiesHelper props = new PropertiesHelper();
		try
		{
			props.load(propertiesFile);
		}
		catch (IOException e)
		{
			throw new HALInternalException("Fail to load generic properties file \""+propertiesFile.getAbsolutePath()+"\" !");
		}
		loadProperties(props);
	}

	/**
	 * Called by load once the file is read. It assigns the fields in order and can throw part way
	 * through, leaving the fields read so far updated and the rest unchanged.
	 */
	protected void loadProperties(PropertiesHelper props)
	{
		this.countOfCoderMax = props.getInt(PropertyNames.CountOfCoderMax);
		this.countOfPAChannelMax = props.getInt(PropertyNames.CountOfPAChannelMax);
		this.countOfPAChannelReceptionMax = props.getInt(PropertyNames.CountOfPAChannelReceptionMax);
		this.countOfPAChannelEmissionMax = props.getInt(PropertyNames.CountOfPAChannelEmissionMax);
		this.countOfConvChannelMax = props.getInt(PropertyNames.CountOfConvChannelMax);
		this.countOfConvChannelEmissionMax = props.getInt(PropertyNames.CountOfConvChannelEmissionMax);
		this.countOfConvChannelReceptionMax = props.getInt(PropertyNames.CountOfConvChannelReceptionMax);
		this.countOfCustomChannelTofdMax = props.getInt(PropertyNames.CountOfCustomChannelTofdMax);
		this.storageSpeedMax = props.getDouble(PropertyNames.StorageSpeedMax);
		this.storageReservedFreeSpaceSize = props.getDouble(PropertyNames.StorageReservedFreeSpaceSize);
		this.physicalMemoryReservedFreeSpaceSize = props.getDouble(PropertyNames.PhysicalMemoryReservedFreeSpaceSize);
		this.pagingFileReservedFreeSpaceSize = props.getDouble(PropertyNames.PagingFileReservedFreeSpaceSize);
		this.fifoFrameUnprocessedSizeMax = props.getDouble(PropertyNames.FifoFrameUnprocessedSizeMax);
		this.fifoFrameProcessedSizeMax = props.getDouble(PropertyNames.FifoFrameProcessedSizeMax);
		this.fifoFameToWriteSizeMax = props.getDouble(PropertyNames.FifoFameToWriteSizeMax);
		this.frameSimulataneousUpdatedCountMax = props.getInt(PropertyNames.FrameSimulataneousUpdatedCountMax);
		this.monoFIRFreqMin = props.getDouble(PropertyNames.MonoFIRFreqMin);
		this.monoFIRFreqMax = props.getDouble(PropertyNames.MonoFIRFreqMax);
		this.paFIRFreqMin = props.getDouble(PropertyNames.PaFIRFreqMin);
		this.paFIRFreqMax = props.getDouble(PropertyNames.PaFIRFreqMax);
		this.prfMin = props.getDouble(PropertyNames.PrfMin);
		this.prfMax = props.getDouble(PropertyNames.PrfMax);
		this.paPulseTensionMin = props.getDouble(PropertyNames.PaPulseTensionMin);
		this.paPulseTensionMax = props.getDouble(PropertyNames.PaPulseTensionMax);
		this.paPulseTensionMinSettingFw = props.getDouble(PropertyNames.PaPulseTensionMin_SettingFw);
		this.paPulseTensionMaxSettingFw = props.getDouble(PropertyNames.PaPulseTensionMax_SettingFw);
		
		this.paPulseWidthMin = props.getDouble(PropertyNames.PaPulseWidthMin);
		this.paPulseWidthMax = props.getDouble(PropertyNames.PaPulseWidthMax);
		this.paPulseWidthResolution = props.getDouble(PropertyNames.PaPulseWidthResolution);
		
		this.convPulseWidthMin = props.getDouble(PropertyNames.ConvPulseWidthMin);
		this.convPulseWidthMax = props.getDouble(PropertyNames.ConvPulseWidthMax);
		this.convPulseWidthResolution = props.getDouble(PropertyNames.ConvPulseWidthResolution);
		
		this.convPulseTensionMin = props.getDouble(PropertyNames.ConvPulseTensionMin);
		this.convPulseTensionMax = props.getDouble(PropertyNames.ConvPulseTensionMax);
		this.convPulseTensionMinSettingFw = props.getDouble(PropertyNames.ConvPulseTensionMin_SettingFw);
		this.convPulseTensionMaxSettingFw = props.getDouble(PropertyNames.ConvPulseTensionMax_SettingFw);
		this.convHTModuleCount =  props.getInt(PropertyNames.ConvHTModuleCount);
		// The multiplexer's PA counts must not exceed the file's maximums, e.g. a mux with 64
		// emitters against a file limit of 32 throws here. Battery, temperature and boolean fields
		// below are then not read.
		if( enumMuxUS.getCountOfPAChannelEmissionMax() > countOfPAChannelEmissionMax)
		{
			throw new HALInternalException("Incoherent count of PA channel emission");
		}
		if( enumMuxUS.getCountOfPAChannelReceptionMax() > countOfPAChannelReceptionMax)
		{
			throw new HALInternalException("Incoherent count of PA channel reception");
		}
		batteryFullLevel = props.getInt(PropertyNames.BatteryFullLevel);
		batteryWarningLevel = props.getInt(PropertyNames.BatteryWarningLevel);
		batteryCriticalLevel = props.getInt(PropertyNames.BatteryCriticalLevel);
		batteryShutdownLevel = props.getInt(PropertyNames.BatteryShutdownLevel);

		this.systemTemperatureWarningLevel_cutSensorRevA = props.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevA);
		this.systemTemperatureShutdownLevel_cutSensorRevA = props.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevA);
		this.systemTemperatureWarningLevel_cutSensorRevB = props.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevB);
		this.systemTemperatureShutdownLevel_cutSensorRevB = props.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevB);
		
		// Scans every property name, not only the enum keys, so any number of per-battery entries
		// can be added to the file without code changes.
		for ( Enumeration<?> e = props.propertyNames();  e.hasMoreElements();  ) 
		{
			String name = (String) e.nextElement();
			if(name.startsWith(battTempWarningLevelPrefix))
			{
				// Example: BatteryTemperatureWarningLevel_ab12=45 stores 45.0 under AB12. A value
				// that is not a number makes Double.valueOf throw NumberFormatException, and two
				// names differing only in case overwrite each other.
				batteryTemperatureWarningLevelMap.put(removePrefix(name, battTempWarningLevelPrefix).toUpperCase(), Double.valueOf(props.getProperty(name))); 
			}
			if(name.startsWith(battTempShutdownLevelPrefix))
			{
				batteryTemperatureShutdownLevelMap.put(removePrefix(name, battTempShutdownLevelPrefix).toUpperCase(), Double.valueOf(props.getProperty(name))); 
			}	   
		}
		this.enableGainConvCalibrationLegacy = props.getBool(PropertyNames.EnableGainConvCalibrationLegacy);
		this.allowTFMDoubleBankMode = props.getBool(PropertyNames.AllowTFMDoubleBankMode);
	}
	
	/**
	 * The returned object captures the emulation flag; under emulation it reports no
	 * linearization, calibration or touch screen.
	 */
	private ITouchScreenProperties createTouchScreenProperties(final boolean useEmulation)
	{
		return new ITouchScreenProperties() {
			
			@Override
			public boolean hasLinearizationMode() {
				return !useEmulation;
			}
			
			@Override
			public boolean hasCalibrationMode() {
				return !useEmulation;
			}

			@Override
			public boolean hasTouchScreen() {
				if( useEmulation) return false;
				// Platform and revision are read from HwIdentification on every call. Only IGUANA
				// at revision 1 reports no touch screen on real hardware.
				if( (HwIdentification.get().getPlatform() == EnumPlatform.IGUANA) &&
					(HwIdentification.get().getPlatformRevision() == 1) ) return false;
				return true;
			}
		};
	}
	
	private ICPUProperties createCPUProperties(final boolean useEmulation)
	{
		return new ICPUProperties()
		{
			// Read once, when the object is built; -1 marks emulation so that no hardware query is
			// made.
			final int cpuRevision = useEmulation ? -1 : HwIdentification.get().getCPURevision();
			@Override
			public Revision getRevision()
			{
				// Raw revisions map as -1 or 2 to B, 0 or 1 to A, and any other number, e.g. 3, to
				// C.
				switch(cpuRevision)
				{
				case -1:
				case 2:
					return ICPUProperties.Revision.B;
				case 0:
				case 1:
					return ICPUProperties.Revision.A;
				default:
					return ICPUProperties.Revision.C;
				}
			}
		};
	}
	
	/**
	 * Called from the constructor, before the subclass's own fields are set.
	 */
	protected abstract IOSProperties createOSProperties(final boolean useEmulation);
	
	public ITouchScreenProperties getTouchScreenProperties() {
		return touchScreenProperties;
	}

	public ICPUProperties getCPUProperties() {
		return cpuProperties;
	}

	public IOSProperties getOSProperties() {
		return osProperties;
	}

	public int getCountOfCoderMax() {
		return countOfCoderMax;
	}

	@Override
	public int getCountOfPAChannelMax() {
		return countOfPAChannelMax;
	}

	/**
	 * Reports the multiplexer's count rather than the file value, which serves only as the upper
	 * bound checked in loadProperties.
	 */
	@Override
	public int getCountOfPAChannelEmissionMax() {
		return enumMuxUS.getCountOfPAChannelEmissionMax();
	}

	/**
	 * Same as the emission count: the multiplexer's value, bounded by the file value at load time.
	 */
	@Override
	public int getCountOfPAChannelReceptionMax() {
		return enumMuxUS.getCountOfPAChannelReceptionMax();
	}
	
	/**
	 * Returns the file value that bounds the multiplexer's reception count.
	 */
	@Override
	public int getCountOfMUXPAChannelReceptionMax() {
		return countOfPAChannelReceptionMax;
	}

	public int getCountOfConvChannelMax() {
		return countOfConvChannelMax;
	}

	@Override
	public int getCountOfConvChannelEmissionMax() {
		return countOfConvChannelEmissionMax;
	}
	
	@Override
	public int getCountOfConvChannelReceptionMax() {
		return countOfConvChannelReceptionMax;
	}
	
	@Override
	public double getStorageSpeedMax() {
		return storageSpeedMax;
	}

	/**
	 * Returns the value of the StorageReservedFreeSpaceSize entry.
	 */
	public double getStorageReservedSize() {
		return storageReservedFreeSpaceSize;
	}
	
	@Override
	public double getPhysicalMemoryReservedFreeSpaceSize() {
		return physicalMemoryReservedFreeSpaceSize;
	}

	public double getPagingFileReservedFreeSpaceSize() {
		return pagingFileReservedFreeSpaceSize;
	}

	@Override
	public double getFifoFrameUnprocessedSizeMax() {
		return fifoFrameUnprocessedSizeMax;
	}
	
	@Override
	public double getFifoFrameProcessedSizeMax() {
		return fifoFrameProcessedSizeMax;
	}
	
	@Override
	public double getFifoFameToWriteSizeMax() {
		return fifoFameToWriteSizeMax;
	}
	
	public int getFrameSimulataneousUpdatedCountMax() {
		return frameSimulataneousUpdatedCountMax;
	}

	@Override
	public double getMonoFIRFreqMin() {
		return monoFIRFreqMin;
	}

	@Override
	public double getMonoFIRFreqMax() {
		return monoFIRFreqMax;
	}

	@Override
	public double getPaFIRFreqMin() {
		return paFIRFreqMin;
	}

	@Override
	public double getPaFIRFreqMax() {
		return paFIRFreqMax;
	}
	
	public Revision getRevision()
	{
		return platformRevision;
	}
	
	/**
	 * Depends only on the calibration date captured at construction; a later calibration is not
	 * seen.
	 */
	public boolean isCalibrated()
	{
		return calibrationDate!=null;
	}
	
	public Date getCalibrationDate()
	{
		return calibrationDate;
	}

	@Override
	public double getPrfMin()
	{
		return prfMin;
	}

	@Override
	public double getPrfMax()
	{
		return prfMax;
	}

	public double getPaPulseTensionMin()
	{
		return paPulseTensionMin;
	}

	public double getPaPulseTensionMax()
	{
		return paPulseTensionMax;
	}

	/**
	 * Fixed at 2 whatever the file says; the per-group tension getters divide by it.
	 */
	@Override
	public int getPaPulseTensionGroupCount() {
		return 2;
	}
	
	/**
	 * Ignores groupIdx and splits the total evenly, e.g. a minimum of 20 gives 10 for each group.
	 */
	@Override
	public double getPaPulseTensionMinPerGroup(int groupIdx) {
		return this.getPaPulseTensionMin() / this.getPaPulseTensionGroupCount();
	}

	/**
	 * Same split as the minimum, e.g. a maximum of 200 gives 100 for each of the 2 groups.
	 */
	@Override
	public double getPaPulseTensionMaxPerGroup(int groupIdx) {
		return this.getPaPulseTensionMax() / this.getPaPulseTensionGroupCount();
	}
	
	protected double getPaPulseTensionMinSettingFw()
	{
		return paPulseTensionMinSettingFw;
	}
	
	protected double getPaPulseTensionMaxSettingFw()
	{
		return paPulseTensionMaxSettingFw;
	}
	
	/**
	 * Splits the firmware setting value the same way, e.g. 300 gives 150 per group, regardless of
	 * groupIdx.
	 */
	@Override
	public double getPaPulseTensionMinPerGroupSettingFw(int groupIdx) {
		return this.getPaPulseTensionMinSettingFw() / this.getPaPulseTensionGroupCount();
	}

	@Override
	public double getPaPulseTensionMaxPerGroupSettingFw(int groupIdx) {
		return this.getPaPulseTensionMaxSettingFw() / this.getPaPulseTensionGroupCount();
	}

	@Override
	public double getConvPulseTensionMin()
	{
		return convPulseTensionMin;
	}

	@Override
	public double getConvPulseTensionMax()
	{
		return convPulseTensionMax;
	}
	
	@Override
	public double getConvPulseTensionMinSettingFw()
	{
		return convPulseTensionMinSettingFw;
	}
	
	@Override
	public double getConvPulseTensionMaxSettingFw()
	{
		return convPulseTensionMaxSettingFw;
	}
	
	@Override
	public int getConvHTModuleCount()
	{
		return convHTModuleCount;
	}
	
	public int getBatteryFullLevel()
	{
		return batteryFullLevel;
	}
	
	public int getBatteryWarningLevel()
	{
		return batteryWarningLevel;
	}
	
	public int getBatteryCriticalLevel()
	{
		return batteryCriticalLevel;
	}

	public int getBatteryShutdownLevel()
	{
		return batteryShutdownLevel;
	}

	public double getSystemTemperatureWarningLevel()
	{
		// Cut sensor revision A selects the RevA level; every other revision uses the RevB level.
		return (getTemperatureCutSensorRevision() == Revision.A) ? systemTemperatureWarningLevel_cutSensorRevA : systemTemperatureWarningLevel_cutSensorRevB;
	}

	public double getSystemTemperatureShutdownLevel()
	{
		// Same choice as the warning level: A uses RevA, any other revision uses RevB.
		return (getTemperatureCutSensorRevision() == Revision.A) ? systemTemperatureShutdownLevel_cutSensorRevA : systemTemperatureShutdownLevel_cutSensorRevB;
	}
	
	public Revision getTemperatureCutSensorRevision()
	{
		return temperatureCutSensorRevision;
	}
	
	public double getBatteryTemperatureWarningLevel(String batteryRef)
	{
		// The reference is matched case-insensitively by uppercasing it, as the map keys are
		// uppercased at load; a null reference throws NullPointerException.
		String batteryRefKey = batteryRef.toUpperCase();
		
		Double level = batteryTemperatureWarningLevelMap.get(batteryRefKey);
		
		if( level == null )
		{
			// Falls back to the DEFAULT entry and caches it under this reference, so the message
			// is logged only on the first lookup. If DEFAULT is absent too, level stays null and
			// unboxing it on return throws NullPointerException.
			level = batteryTemperatureWarningLevelMap.get("DEFAULT");
			batteryTemperatureWarningLevelMap.put(batteryRefKey, level);
			
			LogSettings.printLn("No temperature warning level for battery ref = <"+batteryRef+">; Use default value = "+ level);
		}
		return level;
	}

	public int getCountOfCustomChannelTofdMax() {
		return countOfCustomChannelTofdMax;
	}
	
	/**
	 * Subclasses supply this conversion from an int cut sensor revision to a double.
	 */
	protected abstract double convertTemperatureCutSensorRevision(int cutSensorRevision);

	public double getBatteryTemperatureShutdownLevel(String batteryRef)
	{
		// Same lookup as the warning level: uppercased key, DEFAULT fallback cached under the
		// reference and logged once.
		String batteryRefKey = batteryRef.toUpperCase();
		
		Double level = batteryTemperatureShutdownLevelMap.get(batteryRefKey);
		
		if( level == null )
		{
			level = batteryTemperatureShutdownLevelMap.get("DEFAULT");
			batteryTemperatureShutdownLevelMap.put(batteryRefKey, level);
			
			LogSettings.printLn("No temperature shutdown level for battery ref = <"+batteryRef+">; Use default value = "+ level);
		}
		return level;
	}
	
	/**
	 * Property names that start with this prefix are collected into
	 * batteryTemperatureShutdownLevelMap by loadProperties.
	 */
	private static String battTempShutdownLevelPrefix = "BatteryTemperatureShutdownLevel_";
	
	private static String battTempWarningLevelPrefix = "BatteryTemperatureWarningLevel_";
	
	/**
	 * Returns s unchanged when either argument is null. Otherwise it drops prefix.length()
	 * characters without checking them, so callers first test startsWith, e.g.
	 * BatteryTemperatureWarningLevel_X gives X.
	 */
	private static String removePrefix(String s, String prefix)
	{
		if (s == null ||
		   prefix == null) 
		{
			return s;
		}
		return s.substring(prefix.length());
	}

	private IGPUProperties gpuProperties;
	/**
	 * Built on first call and reused afterwards; it always reports no compatible GPU.
	 */
	public IGPUProperties getGPUProperties() {
		if( gpuProperties == null )
		{
			gpuProperties = new IGPUProperties() {
				
				@Override
				public boolean hasGPUCompatible() {
					return false;
				}
			};
		}
		return gpuProperties;
	}

	@Override
	public boolean enableGainConvCalibrationLegacy() {
		return this.enableGainConvCalibrationLegacy;
	}

	/**
	 * Value of the AllowTFMDoubleBankMode entry, false until load has run.
	 */
	public boolean isTFMDoubleBankModeAllowed() {
		return this.allowTFMDoubleBankMode;
	}

	/**
	 * Returns the PaPulseWidthMax entry; the Ns in the getter names is not applied as any
	 * conversion of the stored values.
	 */
	@Override
	public double getPaPulseWidthNsMax() {
		return this.paPulseWidthMax;
	}

	@Override
	public double getPaPulseWidthNsMin() {
		return this.paPulseWidthMin;
	}

	/**
	 * Resolution read from the PaPulseWidthResolution entry, paired with the PA minimum and
	 * maximum above.
	 */
	public double getPaPulseWidthNsResolution() {
		return this.paPulseWidthResolution;
	}
	
	@Override
	public double getConvPulseWidthNsMax() {
		return this.convPulseWidthMax;
	}

	@Override
	public double getConvPulseWidthNsMin() {
		return this.convPulseWidthMin;
	}

	/**
	 * Resolution read from the ConvPulseWidthResolution entry, paired with the conventional
	 * minimum and maximum above.
	 */
	public double getConvPulseWidthNsResolution() {
		return this.convPulseWidthResolution;
	}
}
