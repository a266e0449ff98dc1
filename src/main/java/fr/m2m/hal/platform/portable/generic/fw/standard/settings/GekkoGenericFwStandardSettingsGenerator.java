/*
 * Turns settings data into device settings for a firmware that rejects FMC mode, building on a
 * generic settings generator that supplies the buffer writer, data provider, current settings and
 * acquisition information generator. updateSettings stamps a settings id into the writer's buffer
 * and sends the whole buffer to the data provider. Acquisition information is computed either from
 * full settings or by overlaying partial settings on the current ones. Static helpers write
 * transducer calibration gains, TCG segments and the saturation flag into chunk setters, map a
 * single conventional channel to its return path, and compute emission pipe delays from firmware
 * properties.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSaturationSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.util.Collections;
import java.util.List;

/**
 * Class that generate setting frames
 * 
 * @param <SettingsBufferWriter>
 *            The type of the platform dependent implementation of
 *            SettingsBufferWriter
 * @param <PlatformProperties>
 *            The type of the interface containing platform dependent
 *            properties
 *
 */
public abstract class GekkoGenericFwStandardSettingsGenerator<SettingsBufferWriter extends GekkoGenericFwStandardSettingsBufferWriter, PlatformProperties extends IPlatformProperties>
		extends
			GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoGenericFwStandardProperties, PlatformProperties> {

	/**
	 * Forwards every argument to the superclass constructor, whose parameter order differs from
	 * this one: the acquisition information generator comes first, and the firmware properties
	 * come before the platform properties.
	 */
	public GekkoGenericFwStandardSettingsGenerator(
			PlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties,
			ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider,
			IAcquisitionInformationGenerator acquisitionInformationGenerator, SettingsBufferWriter settingsBufferWriter,
			ICalibrationManager calibrationManager, IFIRComputer firComputer) {

		super(acquisitionInformationGenerator, settingsBufferWriter, fwProperties, platformProperties, settingsAjuster,
				tools, dataProvider, calibrationManager, firComputer);
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#updateSettings(short,
	// short)
	@Override
	public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {
		SettingsBufferWriter setter = getSetter();

		// The major and minor ids go into the buffer before it is sent, so the transmitted frame
		// carries them.
		setter.set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);

		// Sends the buffer from offset 0 up to its capacity, not its limit, with no second buffer
		// (null, 0, 0); a false return from the provider becomes a HALInternalException.
		if (!getDataProvider().updateSettings(setter.getBuff(), 0, setter.getBuff().capacity(), null, 0, 0)) {
			throw new HALInternalException("Failed to update settings!");
		}
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#getAcquisitionInformation(fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData)
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
		return getAcquisitionInformationGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#getAcquisitionInformation(fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData)
	@Override
	public IAcquisitionInformation getAcquisitionInformation(IPartialSettingsGeneratorData partialSettingsGeneratorData) {
		// Starts from the current settings and overlays the single partial block, then asks the
		// acquisition information generator about the combined view.
		FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(getCurrentSettings());
		agregator.setPartialSettings(partialSettingsGeneratorData);

		return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#getAcquisitionInformation(java.util.List)
	@Override
	public IAcquisitionInformation getAcquisitionInformation(
			List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(getCurrentSettings());
		// Partial blocks are applied to one aggregator in list order; an empty list leaves it
		// holding only the current settings.
		for (IPartialSettingsGeneratorData partialSettingsGeneratorData : partialSettingsGeneratorDataList) {
			agregator.setPartialSettings(partialSettingsGeneratorData);
		}

		return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#getAcquisitionInformation()
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation() {
		// Uses the full-settings overload on the current settings, so both paths share the same
		// generator.
		return getAcquisitionInformation(getCurrentSettings());
	}

	/**
	 * Copies the given settings and adds one placeholder salvo: a single phased-array channel
	 * mapped 0 to 0 for emission and reception, zero pulse values, sampling frequency 100, one
	 * timeslot with zero delays, and one gate. The gate has no threshold type or detection mode
	 * and a NaN threshold.
	 */
	@Override
	protected IFullSettingsDataGeneric createSettingsHeaderOnly(IFullSettingsDataGeneric data) {
		FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data);
		Salvo fakeSalvo = new Salvo();
		fakeSalvo.fir = new FIRDefault();
		fakeSalvo.prf = 0.002;
		fakeSalvo.samplingDelay = 0.0;
		fakeSalvo.samplingDepth = 5.0;
		fakeSalvo.setBeamBalancingGains(Collections.singletonList(0.0));
		fakeData.salvoes.add(fakeSalvo);

		TransducerEmission fakeTransducerEmission = new TransducerEmission();
		fakeTransducerEmission.channelsMapping.put(0,0);
		fakeTransducerEmission.isPhasedArray = true;
		fakeTransducerEmission.pulseTension = 0.0;
		fakeTransducerEmission.pulseWidth = 0.0;
		fakeTransducerEmission.centralFrequency = 0.0;
		fakeSalvo.transducerEmission = fakeTransducerEmission;

		TransducerReception fakeTransducerReception = new TransducerReception();
		fakeTransducerReception.averageMode = EAverageMode.DISABLED;
		fakeTransducerReception.channelsMapping.put(0, 0);
		fakeTransducerReception.isPhasedArray = true;
		fakeTransducerReception.samplingFrequency = 100.0;
		fakeTransducerReception.tofd = false;
		fakeSalvo.transducerReception = fakeTransducerReception;

		Timeslot fakeTimeslot = new Timeslot();
		fakeTimeslot.emissionDelays.put(0,0.0);
		fakeTimeslot.receptionDelays.put(0, 0.0);
		fakeSalvo.timeslots.add(fakeTimeslot);

		Gate fakeGate = new Gate();
		fakeGate.id = 0;
		fakeGate.synchroId = 0;
		fakeGate.isReferentGateForSynchro = false;
		fakeGate.isSynchronized = false;
		fakeGate.thresholdType = null;
		fakeGate.peakDetectionMode = null;
		fakeGate.threshold = Double.NaN;
		// Gate 0 takes its delay and depth from the salvo's sampling delay 0.0 and depth 5.0, so
		// the gate spans exactly the sampled window.
		fakeGate.setDelay(0, fakeSalvo.samplingDelay);
		fakeGate.setDepth(0, fakeSalvo.samplingDepth);
		fakeSalvo.gates.add(fakeGate);
		return fakeData;
	}

	/**
	 * A null list writes nothing. A phased-array calibration writes one gain per active channel at
	 * that channel's mapped element. A conventional one writes a single gain, the balancing gain
	 * at index 0, at the element of the first active channel.
	 */
	public static void initializeTransducerCalibration(IChunkTransducerCalibrationPASetter setterPA,
			IChunkTransducerCalibrationConvSetter setterConv, List<ITransducerCalibration> data) {

		if (data == null) {
			return;
		}
		for (ITransducerCalibration tc : data) {

			if (tc.isPhasedArray()) {

				for (int channel : tc.getActiveChannels()) {

					setterPA.set_staticParam_cg_gain_channel_ch(tc.getChannelMapping(channel),
							tc.getBalancingGain(channel));
				}
			} else {
				// Only the first active channel is used; with no active channels,
				// iterator().next() throws NoSuchElementException.
				int firstChannel = tc.getChannelMapping(tc.getActiveChannels().iterator().next());

				setterConv.set_staticParam_cg_gain_channel_conv(firstChannel, tc.getBalancingGain(0));
			}
		}
	}

	/**
	 * Converts the TCG curve into one segment per pair of consecutive points, so a curve of n
	 * points gives n - 1 segments and one point or none gives empty arrays. Each segment length is in
	 * samples and each slope is gain per sample. With a sampling frequency of 100, points at times
	 * 0 and 0.5 give 50 samples, and gains 0 and 10 give a slope of 0.2. Nothing is written when
	 * the timeslot has no curve.
	 */
	public static void initializeTCG(IChunkDACSetter setter, ISalvo salvo, ITimeslot timeslot, int timeslotSettingsIdx) {
		// The sampling step is the time between samples, so dividing a time span by it gives a
		// sample count; frequency 100 gives a step of 0.01.
		double samplingStep = 1.0 / salvo.getTransducerReception().getSamplingFrequency();
		ITCGCurve curve = timeslot.getTCGCurve();
		if (curve != null) {
			int size = curve.getPoints().size();
			// Math.max keeps the array size at 0 for a curve with zero or one point, where size -
			// 1 would be 0 or -1.
			double tof[] = new double[Math.max(size - 1, 0)];
			double slope[] = new double[Math.max(size - 1, 0)];

			for (int i = 0; i < size - 1; i++) {

				ITCGPoint currentPoint = curve.getPoints().get(i);
				ITCGPoint nextPoint = curve.getPoints().get(i + 1);

				tof[i] = (nextPoint.getTime() - currentPoint.getTime()) / samplingStep;
				// The slope is gain change per sample. Two points with the same time give a tof of
				// 0, and double division then yields an infinite or NaN slope instead of an
				// exception.
				slope[i] = (nextPoint.getGain() - currentPoint.getGain()) / tof[i];
			}

			// The offset, segments, curve id, enable flag and mode are all written at the
			// timeslot's settings index.
			setter.set_dynamicParam_dacd_offset(timeslotSettingsIdx, curve.getGainOffset());
			setter.set_dac_curve(timeslotSettingsIdx, tof, slope);
			// The curve id equals the timeslot settings index, so each timeslot points at the
			// curve slot written just above.
			setter.set_dynamicParam_dacd_curve_id(timeslotSettingsIdx, timeslotSettingsIdx);
			setter.set_dynamicParam_dacd_e(timeslotSettingsIdx, true);
			// The DAC mode comes from the curve's synchronized flag.
			setter.set_dynamicParam_dacd_mode(timeslotSettingsIdx, curve.isSynchronized());
		}
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#configurePartial(fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled)
	@Override
	protected void configurePartial(IPartialSettingsDataStreamEnabled data) {
		// Any partial data with FMC enabled is rejected with HALUnsupportedOperationException;
		// other partial data passes this check without change.
		if (data.isFMCEnabled()) {
			throw new HALUnsupportedOperationException("Standard FW does not support FMC mode.");
		}
	}

	/**
	 * The same static array is returned on every call, so a caller that writes into it changes the
	 * values for every instance.
	 */
	private static int[] maxGateResolutions = new int[]{65536, 16384, 16384, 16384, 16384, 2048, 2048};
	@Override
	protected int[] getMaxGateResolutions() {
		return maxGateResolutions;
	}
	
	// Maps the single active conventional channel to its return path
	public static IChunkSumMuxSetter.Voie_remontee getConvChannel(ITransducerReception transducer) {
		// Exactly one active channel is required. Its mapped element 0 to 3 selects CV1 to CV4;
		// for example, element 2 gives CV3. Any other element, or any other count of active
		// channels, throws HALInvalidValueException.
		if (transducer.getActiveChannels().size() == 1) {
			
			int element = transducer.getChannelMapping(transducer.getActiveChannels().iterator().next());

			switch (element) {
				case 0 :
					return IChunkSumMuxSetter.Voie_remontee.CV1;
				case 1 :
					return IChunkSumMuxSetter.Voie_remontee.CV2;
				case 2 :
					return IChunkSumMuxSetter.Voie_remontee.CV3;
				case 3 :
					return IChunkSumMuxSetter.Voie_remontee.CV4;
				default :
					throw new HALInvalidValueException("Conventional channel", element);
			}
		}
		throw new HALInvalidValueException(null);
	}

	/**
	 * The delay is base PA pipe delay + A / centralFrequency + B × maximum emission delay. The
	 * maximum comes from the timeslot only when it is an ITimeslot, and is 0 otherwise. For
	 * example, base 10, A 2, frequency 4, B 1 and maximum 3 give 10 + 0.5 + 3 = 13.5.
	 */
	public static double getPAPipeDelay(double pulseWidth, IGekkoGenericFwGenericProperties fwProperties, ITimeslotBase timeslot) {
		double result = fwProperties.getPAPipeDelay();
		double max = 0.0;
		if (timeslot instanceof ITimeslot) {
			max = SettingsGeneratorDataTools.getDelayEmissionMax((ITimeslot) timeslot);
		} 
		double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);

		result += fwProperties.getPAOffsetEmission_A() / centralFrequency
				+ fwProperties.getPAOffsetEmission_B() * max;
		return result;
	}

	/**
	 * Unlike the PA delay, B is added as a constant and is not scaled by any emission delay. For
	 * example, base 5, A 2, frequency 4 and B 1 give 5 + 0.5 + 1 = 6.5.
	 */
	public static double getConvPipeDelay(double pulseWidth, IGekkoGenericFwGenericProperties fwProperties) {
		double result = fwProperties.getConvPipeDelay();
		double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
		result += fwProperties.getConvOffsetEmission_A() / centralFrequency
				+ fwProperties.getConvOffsetEmission_B();
		return result;
	}

	public static void initializeSaturation(IChunkSaturationSetter setter,
			IAcquisitionInformationGenerator acquisitionInformationGenerator, IFullSettingsDataGeneric data) {
		
		// The shot block size comes from the firmware frame size computation for these settings.
		int shotSize = acquisitionInformationGenerator.getFrameSizeFw().getShotBlockSize(data);
		
		// Saturation detection is enabled only when shots carry data (shot block size not 0) and
		// the settings request detection. A zero block size forces it off.
		setter.set_staticParam_bit_sat_en(shotSize != 0 && data.isSaturationDetectionEnabled());
	}

	// @see
	// fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator#configureSalvoes(fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric)
	@Override
	protected void configureSalvoes(IFullSettingsDataGeneric data) {
		// Salvoes are configured in index order. Each call returns the cursor handed to the next
		// salvo, so timeslot positioning continues across salvoes instead of restarting at each
		// one.
		TimeslotCursor timeslotCursor = new TimeslotCursor();
		for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++) {
			timeslotCursor = configureGenericSalvo(data.getSalvoes().get(salvoIdx), // Salvo
					salvoIdx, // Salvo index
					timeslotCursor, // Timeslot cursor
					false);
		}
	}
}
