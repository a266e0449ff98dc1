/*
 * Holds the ATFM firmware limits read from a properties source. loadProperties first lets the
 * superclass load its own values, then reads each key into a field, and the getters return those
 * fields. Until loadProperties has run, the fields keep Java defaults (0, 0.0, null). Two limits,
 * salvo count and time-slot count, are fixed in code and not read from the properties.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.properties.AGenericFwProperties;

import java.util.List;

public abstract class GekkoGenericFwATFMProperties extends AGenericFwProperties implements IGenericFwATFMProperties
{

	/**
	 * The constants are the keys handed to the PropertiesHelper getters in loadProperties, so
	 * renaming one changes which entry is looked up.
	 */
	private enum PropertyNames
	{
		DigitWindowMinCapacity, DigitWindowMaxCapacity, SamplingPeriodList, ATFMAmplitudeMinValue, ATFMAmplitudeMaxValue, ATFMAmplitudeRefValue, PAPipeDelay, ATFMSampleCountMax, ATFMTofCountRef, AnalogicGainMax
	};

	private int digitWindowMinCapacity;
	private int digitWindowMaxCapacity;
	private List<Integer> samplingperiodList;
	private double atfmAmplitudeMinValue;
	private double atfmAmplitudeMaxValue;
	private double atfmAmplitudeRefValue;
	private double paPipeDelay;
	private int atfmSampleCountMax;
	private int atfmTofCountRef;
	private double analogicGainMax;

	protected GekkoGenericFwATFMProperties(int frameVersion)
	{
		super(frameVersion);
	}

	@Override
	protected void loadProperties(PropertiesHelper props)
	{
		// The base-class values are read before the ATFM-specific ones below.
		super.loadProperties(props);
		this.digitWindowMinCapacity = props.getInt(PropertyNames.DigitWindowMinCapacity);
		this.digitWindowMaxCapacity = props.getInt(PropertyNames.DigitWindowMaxCapacity);
		this.samplingperiodList = props.getIntList(PropertyNames.SamplingPeriodList);
		this.atfmAmplitudeMinValue = props.getDouble(PropertyNames.ATFMAmplitudeMinValue);
		this.atfmAmplitudeMaxValue = props.getDouble(PropertyNames.ATFMAmplitudeMaxValue);
		this.atfmAmplitudeRefValue = props.getDouble(PropertyNames.ATFMAmplitudeRefValue);
		this.paPipeDelay = props.getDouble(PropertyNames.PAPipeDelay);
		this.atfmSampleCountMax = props.getInt(PropertyNames.ATFMSampleCountMax);
		this.atfmTofCountRef = props.getInt(PropertyNames.ATFMTofCountRef);
		this.analogicGainMax = props.getDouble(PropertyNames.AnalogicGainMax);
	}

	/**
	 * Fixed at one salvo, not taken from the properties.
	 */
	public int getCountOfSalvoMax()
	{
		return 1;
	}

	/**
	 * Fixed at 2048 time slots, not taken from the properties.
	 */
	public int getCountOfTimeSlotMax()
	{
		return 2048;
	}

	public int getDigitWindowMinCapacity()
	{
		return this.digitWindowMinCapacity;
	}

	public int getDigitWindowMaxCapacity()
	{
		return this.digitWindowMaxCapacity;
	}

	public List<Integer> getSamplingPeriodList()
	{
		// Returns the stored list reference itself, not a copy, so changes made by a caller reach
		// this object's list.
		return this.samplingperiodList;
	}

	public double getATFMAmplitudeMinValue()
	{
		return this.atfmAmplitudeMinValue;
	}

	public double getATFMAmplitudeMaxValue()
	{
		return atfmAmplitudeMaxValue;
	}

	public double getATFMAmplitudeRefValue()
	{
		return atfmAmplitudeRefValue;
	}

	@Override
	public double getPAPipeDelay()
	{
		return this.paPipeDelay;
	}

	public int getATFMSampleCountMax()
	{
		return this.atfmSampleCountMax;
	}

	public int getATFMTofCountRef()
	{
		return this.atfmTofCountRef;
	}

	/**
	 * The key read for this getter is AnalogicGainMax.
	 */
	public double getAnalogGainMax()
	{
		return this.analogicGainMax;
	}

}
