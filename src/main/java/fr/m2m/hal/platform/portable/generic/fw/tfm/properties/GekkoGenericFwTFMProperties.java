package fr.m2m.hal.platform.portable.generic.fw.tfm.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwGenericProperties;

import java.util.Collections;
import java.util.List;

/**
 * Common properties en TFM
 */
public abstract class GekkoGenericFwTFMProperties extends GekkoGenericFwGenericProperties implements IGekkoFwTFMProperties
{
	/**
	 * Properties names list for TFM properties set.
	 */
	public enum PropertyNames {
		/**
		 * Each constant is passed as the lookup key in loadProperties.
		 */
		TFMGainAnaOffset,
		TFMGainNum1Offset,
		TFMAmplitudeMaxValue,
		TFMAmplitudeMinValue,
		TFMAmplitudeRefValue,
		TFMTofCountRef,
		TFMResolutionFactorList,
		TFMTofFwCountMax,
		TFMTofCountMax,
		TFMSampleCountMax,
		TFMDataScaleFactorMaxValue,
		TFMDataScaleFactor0dBValue
	}

	/**
	 * Offset gain analogique pour alignement des echelles selon bin utilise en TFM
	 */
	private double  tfmGainAnaOffset;
	/**
	 * Offset gain numerique pour alignement des echelles selon bin utilise en TFM
	 */
	private double  tfmGainNum1Offset;
	/**
	 * amplitude min pour wValue
	 */
	private double  tfmAmplitudeMinValue;
	/**
	 * amplitude max pour wValue
	 */
	private double  tfmAmplitudeMaxValue;
	/**
	 * amplitude ref pour wValue
	 */
	private double  tfmAmplitudeRefValue;
	/**
	 * liste des facteurs de resolution
	 */
	private List<Double> resolutionFactorList;
	/**
	 * valeur de réference du nombre de tof dans le buffer de donnees TFM
	 */
	private int tfmTofCountRef;
	/**
	 * valeur maximale du nombre de tof dans le buffer de donnees TFM
	 */
	private int tfmTofCountMax;
	/**
	 * Nombre de tof en buffer fw
	 */
	private int tfmTofFwCountMax;
	/**
	 * Nombre de sample max dans le buffer de donnees TFM
	 */
	private int tfmSampleCountMax;
	/**
	 * echelle maximale
	 */
	private int tfmDataScaleFactorMaxValue;
	/**
	 * echelle a 0dB
	 */
	private int tfmDataScaleFactor0dBValue;
	
	/**
	 * Constructeur protege.
	 */
	protected GekkoGenericFwTFMProperties(final int frameVersion)
	{
		// Every field keeps its Java default (0, 0.0 or null) until loadProperties has run.
		super(frameVersion);
	}

	@Override
	protected void loadProperties(final PropertiesHelper props)
	{
		// The parent properties are loaded before the TFM-specific ones.
		super.loadProperties(props);
		
		this.tfmGainAnaOffset = props.getDouble(PropertyNames.TFMGainAnaOffset);
		this.tfmGainNum1Offset = props.getDouble(PropertyNames.TFMGainNum1Offset);
		
		this.tfmAmplitudeMinValue = props.getDouble(PropertyNames.TFMAmplitudeMinValue);
		this.tfmAmplitudeMaxValue = props.getDouble(PropertyNames.TFMAmplitudeMaxValue);
		this.tfmAmplitudeRefValue = props.getDouble(PropertyNames.TFMAmplitudeRefValue);
		
		
		this.tfmTofCountRef = props.getInt(PropertyNames.TFMTofCountRef);
		this.tfmTofCountMax = props.getInt(PropertyNames.TFMTofCountMax);
		this.tfmSampleCountMax = props.getInt(PropertyNames.TFMSampleCountMax);
		this.tfmTofFwCountMax = props.getInt(PropertyNames.TFMTofFwCountMax);
		
		// Callers get a read-only view, so the list cannot be changed through
		// getTFMResolutionFactorList. A null list from the helper makes
		// Collections.unmodifiableList throw.
		this.resolutionFactorList = Collections.unmodifiableList(props.getDoubleList(PropertyNames.TFMResolutionFactorList));
		
		this.tfmDataScaleFactorMaxValue = props.getInt(PropertyNames.TFMDataScaleFactorMaxValue);
		this.tfmDataScaleFactor0dBValue = props.getInt(PropertyNames.TFMDataScaleFactor0dBValue);
	}
	
	@Override
	public double getTFMGainAnaOffset()
	{
		return this.tfmGainAnaOffset;
	}
	
	@Override
	public double getTFMGainNum1Offset()
	{
		return this.tfmGainNum1Offset;
	}
	
	@Override
	public double getTFMAmplitudeMinValue()
	{
		return this.tfmAmplitudeMinValue;
	}
	
	@Override
	public double getTFMAmplitudeMaxValue()
	{
		return this.tfmAmplitudeMaxValue;
	}
	@Override
	public double getTFMAmplitudeRefValue()
	{
		return this.tfmAmplitudeRefValue;
	}


	@Override
	public List<Double> getTFMResolutionFactorList()
	{
		return this.resolutionFactorList;
	}

	public int getTFMTofCountRef()
	{
		return this.tfmTofCountRef;
	}

	@Override
	public int getTFMTofCountMax()
	{
		return this.tfmTofCountMax;
	}

	public int getTFMSampleCountMax()
	{
		return this.tfmSampleCountMax;
	}

	@Override
	public int getTFMTofFwCountMax() {
		return this.tfmTofFwCountMax;
	}	
	
	@Override
	public int getTFMDataScaleFactorMaxValue()
	{
		return this.tfmDataScaleFactorMaxValue;
	}

	@Override
	public int getTFMDataScaleFactor0dBValue()
	{
		return this.tfmDataScaleFactor0dBValue;
	}

	/**
	 * @return the maximum channel count for FMC
	 */
	public int getFMCMaxChannelCount()
	{
		// Fixed value, not read from the properties file.
		return 64;
	}
}
