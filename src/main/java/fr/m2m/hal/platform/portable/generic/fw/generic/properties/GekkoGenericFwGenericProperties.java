package fr.m2m.hal.platform.portable.generic.fw.generic.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;

import java.util.List;

public abstract class GekkoGenericFwGenericProperties extends AGenericFwProperties implements IGekkoGenericFwGenericProperties {

	// =========================================================================
	// Enumerations 
	// =========================================================================

	/**
	 * Relevant properties enumeration.
	 */
	private static enum PropertyNames {
		CountOfSalvoMax,
		CountOfTimeSlotMax,
		DigitWindowMinCapacity,
		DigitWindowMaxCapacity,
		SignalGateMinCapacity,
		SignalGateMaxCapacity,
		SignalGateCountMax,
		PeakGateCountMax,
		ConvPipeDelay,
		ConvOffsetEmission_A,
		ConvOffsetEmission_B,
		SamplingPeriodList,
		ConvAmplitudeMaxValue,
		ConvAmplitudeMinValue,
		ConvAmplitudeRefValue,
		PAPipeDelay,
		PAOffsetEmission_A,
		PAOffsetEmission_B,
		PAGainAnaOffset,
		PAGainNum1Offset,
		PASumAmplitudeMaxValue,
		PASumAmplitudeMinValue,
		PASumAmplitudeRefValue,
		PAElemAmplitudeMaxValue,
		PAElemAmplitudeMinValue,
		PAElemAmplitudeRefValue,
		AnalogicGainPAMin,
		AnalogicGainPAMax,
		AnalogicGainPAMinForCalibration,
		AnalogicGainPAMaxForCalibration,
		AnalogicGainPAResolution,
		AnalogicGainConvMin,
		AnalogicGainConvMax,
		AnalogicGainConvMinForCalibration,
		AnalogicGainConvMaxForCalibration,
		AnalogicGainConvResolution,
		NumericGainMin,
		NumericGainMax,
		NumericGainResolution,
		NumericGainAdjustementMin,
		NumericGainAdjustementMax,
		NumericGainAdjustementResolution
	};

	// =========================================================================
	// Attributes 
	// =========================================================================

	/** Conv Pipe delay */
	private double convPipeDelay;	
	/** Conv : Delay computed using nominal sound celerity: */
	private double convOffsetEmission_A;	
	/** Conv : Constant delay: */
	private double convOffsetEmission_B;	
	/** Conv : Minimum amplitude value*/
	private double convAmplitudeMinValue;
	/** Conv : Maximum amplitude value*/
	private double convAmplitudeMaxValue;
	/** Conv : Reference amplitude value*/
	private double convAmplitudeRefValue;
	/** PA : Minimum amplitude Sum for calibration*/
	private double paSumAmplitudeMinValue;
	/** PA : Maximum amplitude Sum for calibration*/
	private double paSumAmplitudeMaxValue;
	/** PA : Reference amplitude Sum value for calibration*/
	private double paSumAmplitudeRefValue;
	/** PA Pipe delay */
	private double paPipeDelay;
	/** PA : Delay computed using nominal sound celerity*/
	private double paOffsetEmission_A;
	/** PA : Constant delay*/
	private double paOffsetEmission_B;
	/**
	 * Gate counts and capacities, read as int in loadProperties next to the window and salvo
	 * limits.
	 */
	private int signalGateCountMax;
	private int peakGateCountMax;
	private int signalGateMinCapacity;
	private int signalGateMaxCapacity;
	/** Maximum salvo count */
	private int countOfSalvoMax;
	/** Maximum Count of TimeSlot */
	private int countOfTimeSlotMax;
	/** Digit window minimum capacity */
	private int digitWindowMinCapacity;
	/** Digit window maximum capacity */
	private int digitWindowMaxCapacity;
	/** Sampling period list */
	private List<Integer> samplingperiodList;
	/** PA Gain Analog Offset */
	private double paGainAnaOffset;
	/** PA Gain Num 1 Offset */
	private double paGainNum1Offset;
	/** Pa Element : Min element amplitude */
	private double paElemAmplitudeMinValue;
	/** Pa Element : Max element amplitude */
	private double paElemAmplitudeMaxValue;
	/** Pa Element : Reference element amplitude */
	private double paElemAmplitudeRefValue;
	/** Fem PA analog gain mim for calibration */
	private double analogicGainPAMinForCalibration;
	/** Fem PA analog gain max for calibration */
	private double analogicGainPAMaxForCalibration;
	/** Fem PA analog gain min */
	private double analogicGainPAMin;
	/** Fem PA analog gain max */
	private double analogicGainPAMax;
	/** Fem PA analog gain resolution */
	private double analogicGainPAResolution;
	/** Fem Conventional analog gain mim for calibration */
	private double analogicGainConvMinForCalibration;
	/** Fem Conventional analog gain max for calibration */
	private double analogicGainConvMaxForCalibration;
	/** Fem Conventional analog gain min */
	private double analogicGainConvMin;
	/** Fem Conventional analog gain max */
	private double analogicGainConvMax;
	/** Fem Conventional analog gain resolution */
	private double analogicGainConvResolution;
	/** Fem numeric gain min */
	private double numericGainMin;
	/** Fem numeric gain max */
	private double numericGainMax;
	/** Fem numeric gain resolution */
	private double numericGainResolution;
	/** Fem numeric gain adjustment min */
	private double numericGainAdjustementMin;
	/** Fem numeric gain adjustment max */
	private double numericGainAdjustementMax;
	/** Fem numeric gain adjustment resolution */
	private double numericGainAdjustementResolution;

	// =========================================================================
	// Constructors 
	// =========================================================================

	/**
	 * Default constructor
	 * 
	 * @param frameVersion
	 * 		Frame version of the firmware.
	 */
	protected GekkoGenericFwGenericProperties(final int frameVersion) {
		// Only the frame version is passed on. Every field declared here is filled later by
		// loadProperties.
		super(frameVersion);
	}

	// =========================================================================
	// Specific Properties Getters 
	// =========================================================================

	/** {@inheritDoc} */
	@Override
	public final double getConvPipeDelay() {
		return this.convPipeDelay;
	}

	/** {@inheritDoc} */
	@Override
	public final double getConvOffsetEmission_A() {
		return this.convOffsetEmission_A;
	}

	/** {@inheritDoc} */
	@Override
	public final double getConvOffsetEmission_B() {
		return this.convOffsetEmission_B;
	}

	/** {@inheritDoc} */
	@Override
	public double getConvAmplitudeMinValue() {
		return this.convAmplitudeMinValue;
	}

	/** {@inheritDoc} */
	@Override
	public double getConvAmplitudeMaxValue() {
		return this.convAmplitudeMaxValue;
	}

	/** {@inheritDoc} */
	@Override
	public final double getConvAmplitudeRefValue() {
		return this.convAmplitudeRefValue;
	}

	public double getPASumAmplitudeMinValue() {
		return this.paSumAmplitudeMinValue;
	}

	public double getPASumAmplitudeMaxValue() {
		return this.paSumAmplitudeMaxValue;
	}

	public double getPASumAmplitudeRefValue() {
		return this.paSumAmplitudeRefValue;
	}

	/** {@inheritDoc} */
	@Override
	public final double getPAPipeDelay() {
		return this.paPipeDelay;
	}

	/** {@inheritDoc} */
	@Override
	public final double getPAOffsetEmission_A() {
		return this.paOffsetEmission_A;
	}

	/** {@inheritDoc} */
	@Override
	public final double getPAOffsetEmission_B() {
		return this.paOffsetEmission_B;
	}

	/** {@inheritDoc} */
	@Override
	public final int getSignalGateCountMax() {
		return this.signalGateCountMax;
	}

	/** {@inheritDoc} */
	@Override
	public int getPeakGateCountMax() {
		return this.peakGateCountMax;
	}
	
	public int getSignalGateMinCapacity() {
		return this.signalGateMinCapacity;
	}
	
	public int getSignalGateMaxCapacity() {
		return this.signalGateMaxCapacity;
	}

	public int getCountOfSalvoMax() {
		return countOfSalvoMax;
	}

	public int getCountOfTimeSlotMax() {
		return countOfTimeSlotMax;
	}

	public int getDigitWindowMinCapacity() {
		return digitWindowMinCapacity;
	}

	public int getDigitWindowMaxCapacity() {
		return digitWindowMaxCapacity;
	}

	/**
	 * Returns the list stored by loadProperties, or null if load has not run.
	 */
	public List<Integer> getSamplingPeriodList() {
		return samplingperiodList;
	}

	public double getPAGainAnaOffset() {
		return paGainAnaOffset;
	}

	public double getPAGainNum1Offset() {
		return paGainNum1Offset;
	}

	public double getPAElemAmplitudeMinValue() {
		return this.paElemAmplitudeMinValue;
	}

	public double getPAElemAmplitudeMaxValue() {
		return this.paElemAmplitudeMaxValue;
	}

	public double getPAElemAmplitudeRefValue() {
		return this.paElemAmplitudeRefValue;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainPAMaxForCalibration() {
		return this.analogicGainPAMaxForCalibration;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainPAMinForCalibration() {
		return this.analogicGainPAMinForCalibration;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainPAMax() {
		return this.analogicGainPAMax;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainPAMin() {
		return this.analogicGainPAMin;
	}

	public double getAnalogGainPAResolution() {
		return this.analogicGainPAResolution;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainConvMaxForCalibration() {
		return this.analogicGainConvMaxForCalibration;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainConvMinForCalibration() {
		return this.analogicGainConvMinForCalibration;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainConvMax() {
		return this.analogicGainConvMax;
	}

	/** {@inheritDoc} */
	@Override
	public double getAnalogGainConvMin() {
		return this.analogicGainConvMin;
	}

	public double getAnalogGainConvResolution() {
		return this.analogicGainConvResolution;
	}

	/**
	 * These three return the values read from the NumericGainAdjustement* keys.
	 */
	public double getNumericGainAjustementMax() {
		return this.numericGainAdjustementMax;
	}

	public double getNumericGainAjustementMin() {
		return this.numericGainAdjustementMin;
	}

	public double getNumericGainAjustementResolution() {
		return this.numericGainAdjustementResolution;
	}

	public double getNumericGainMin() {
		return this.numericGainMin;
	}

	public double getNumericGainMax() {
		return this.numericGainMax;
	}

	public double getNumericGainResolution() {
		return this.numericGainResolution;
	}

	@Override
	protected void loadProperties(final PropertiesHelper props) {
		// Must stay: the base class reads the RbProtect frame counts here, and without this call
		// both stay 0.
		super.loadProperties(props);

		/** Maximum salvo count */
		this.countOfSalvoMax = props.getInt(PropertyNames.CountOfSalvoMax);
		/** Maximum Count of TimeSlot */
		this.countOfTimeSlotMax = props.getInt(PropertyNames.CountOfTimeSlotMax);
		/** Digit window minimum capacity */
		this.digitWindowMinCapacity = props.getInt(PropertyNames.DigitWindowMinCapacity);
		/** Digit window maximum capacity */
		this.digitWindowMaxCapacity = props.getInt(PropertyNames.DigitWindowMaxCapacity);

		/** Sampling period list */
		this.samplingperiodList = props.getIntList(PropertyNames.SamplingPeriodList);

		/** PA Gain Analog Offset */
		this.paGainAnaOffset = props.getDouble(PropertyNames.PAGainAnaOffset);
		// Read as a double, like the analog offset above.
		this.paGainNum1Offset = props.getDouble(PropertyNames.PAGainNum1Offset);

		/** Maximum signal gate count */
		this.signalGateCountMax = props.getInt(PropertyNames.SignalGateCountMax);
		/** Maximum peak gate count */
		this.peakGateCountMax = props.getInt(PropertyNames.PeakGateCountMax);
		/** Minimum signal gate size */
		this.signalGateMinCapacity = props.getInt(PropertyNames.SignalGateMinCapacity);
		/** Maximum signal gate size */
		this.signalGateMaxCapacity = props.getInt(PropertyNames.SignalGateMaxCapacity);

		/** Conv Pipe delay */
		this.convPipeDelay = props.getDouble(PropertyNames.ConvPipeDelay);

		/** Conv : Delay computed using nominal sound celerity: */
		this.convOffsetEmission_A = props.getDouble(PropertyNames.ConvOffsetEmission_A);
		/** Conv : Constant delay: */
		this.convOffsetEmission_B = props.getDouble(PropertyNames.ConvOffsetEmission_B);

		/** Conv : Minimum amplitude value: */
		this.convAmplitudeMinValue = props.getDouble(PropertyNames.ConvAmplitudeMinValue);
		/** Conv : Maximum amplitude value: */
		this.convAmplitudeMaxValue = props.getDouble(PropertyNames.ConvAmplitudeMaxValue);
		/** Conv : Reference amplitude value: */
		this.convAmplitudeRefValue = props.getDouble(PropertyNames.ConvAmplitudeRefValue);

		/** PA : Minimum amplitude Sum for calibration: */
		this.paSumAmplitudeMinValue = props.getDouble(PropertyNames.PASumAmplitudeMinValue);
		/** PA : Maximum amplitude Sum for calibration: */
		this.paSumAmplitudeMaxValue = props.getDouble(PropertyNames.PASumAmplitudeMaxValue);
		/** PA : Reference amplitude Sum value for calibration: */
		this.paSumAmplitudeRefValue = props.getDouble(PropertyNames.PASumAmplitudeRefValue);

		/** PA Pipe delay */
		this.paPipeDelay = props.getDouble(PropertyNames.PAPipeDelay);

		/** PA : Delay computed using nominal sound celerity: */
		this.paOffsetEmission_A = props.getDouble(PropertyNames.PAOffsetEmission_A);
		/** PA : Constant delay: */
		this.paOffsetEmission_B = props.getDouble(PropertyNames.PAOffsetEmission_B);

		/** Pa Element : Min element amplitude: */
		this.paElemAmplitudeMinValue = props.getDouble(PropertyNames.PAElemAmplitudeMinValue);
		/** Pa Element : Max element amplitude: */
		this.paElemAmplitudeMaxValue = props.getDouble(PropertyNames.PAElemAmplitudeMaxValue);
		/** Pa Element : Reference element amplitude: */
		this.paElemAmplitudeRefValue = props.getDouble(PropertyNames.PAElemAmplitudeRefValue);

		/** Fem PA analog gain min */
		this.analogicGainPAMin = props.getDouble(PropertyNames.AnalogicGainPAMin);
		/** Fem PA analog gain max */
		this.analogicGainPAMax = props.getDouble(PropertyNames.AnalogicGainPAMax);
		/** Fem PA analog gain min for calibration */
		this.analogicGainPAMinForCalibration = props.getDouble(PropertyNames.AnalogicGainPAMinForCalibration);
		/** Fem PA analog gain max for calibration */
		this.analogicGainPAMaxForCalibration = props.getDouble(PropertyNames.AnalogicGainPAMaxForCalibration);
		/** Fem PA analog gain resolution */
		this.analogicGainPAResolution = props.getDouble(PropertyNames.AnalogicGainPAResolution);
		/** Fem Conventional analog gain min */
		this.analogicGainConvMin = props.getDouble(PropertyNames.AnalogicGainConvMin);
		/** Fem Conventional analog gain max */
		this.analogicGainConvMax = props.getDouble(PropertyNames.AnalogicGainConvMax);
		/** Fem Conventional analog gain min for calibration*/
		this.analogicGainConvMinForCalibration = props.getDouble(PropertyNames.AnalogicGainConvMinForCalibration);
		/** Fem Conventional analog gain max for calibration */
		this.analogicGainConvMaxForCalibration = props.getDouble(PropertyNames.AnalogicGainConvMaxForCalibration);
		/** Fem Conventional analog gain resolution */
		this.analogicGainConvResolution = props.getDouble(PropertyNames.AnalogicGainConvResolution);
		/** Fem numeric gain min */
		this.numericGainMin = props.getDouble(PropertyNames.NumericGainMin);
		/** Fem numeric gain max */
		this.numericGainMax = props.getDouble(PropertyNames.NumericGainMax);
		/** Fem numeric gain resolution */
		this.numericGainResolution = props.getDouble(PropertyNames.NumericGainResolution);
		/** Fem numeric gain adjustment min */
		this.numericGainAdjustementMin = props.getDouble(PropertyNames.NumericGainAdjustementMin);
		/** Fem numeric gain adjustment max */
		this.numericGainAdjustementMax = props.getDouble(PropertyNames.NumericGainAdjustementMax);
		/** Fem numeric gain adjustment resolution */
		this.numericGainAdjustementResolution = props.getDouble(PropertyNames.NumericGainAdjustementResolution);
	}

}
