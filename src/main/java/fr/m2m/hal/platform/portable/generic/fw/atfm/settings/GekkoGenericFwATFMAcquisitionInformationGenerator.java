package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

/**
 * ATFM acquisition summary: one salvo of 64 shots, no gates, zeroed intensities, and durations
 * estimated from DDR throughput and time-of-flight extraction models.
 */
public class GekkoGenericFwATFMAcquisitionInformationGenerator extends AGenericFwGenericAcquisitionInformationGenerator
{

	public GekkoGenericFwATFMAcquisitionInformationGenerator(IPlatformProperties platformProperties, IHALFirmwareProperties fwProperties,
			IPlatformTools tools)
	{
		super(platformProperties, fwProperties, tools, new GekkoGenericFwATFMFrameSizeV13(tools), null);
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData)
	{
		return createAcquisitionInformation(getPlatformProperties(), getFwProperties(), getTools(), fullSettingsGeneratorData);
	}

	/**
	 * The settings must be IFullSettingsDataATFM; any other type fails on the cast with
	 * ClassCastException.
	 */
	private static IAcquisitionInformationEx createAcquisitionInformation(IPlatformProperties platformProperties, IHALFirmwareProperties fwProperties,
			IPlatformTools tools, IFullSettingsData fullSettingsGeneratorData)
	{
		// Marge appliquée à la durée de déclenchement
		final double syncCompute = 1.02;
		// Frame size
		final IFullSettingsDataATFM data = (IFullSettingsDataATFM) fullSettingsGeneratorData;
		final int frameHeaderSize = FrameCharacterizer.getHeaderSize(fwProperties.getFrameVersion());
		final int frameSize = SettingsComputerATFM.getFrameSize(frameHeaderSize, data);
		// Firmware and software frame sizes are the same value for ATFM.
		final int frameFwSize = frameSize;
		final int frameSwSize = frameSize;
		// Repetitions
		final int countOfSalvo = 1;
		final int[] shotCountPerSalvo = { 64 };
		// The trigger estimate gets a 2% margin, e.g. 1000 becomes 1020.
		final double[] durationAtMaxFreqPerSalvo = { computeProcessTriggerDuration(tools, data, frameHeaderSize) * syncCompute };
		// Max PRF is 1e6 divided by the shot estimate: 17.9 gives about 55900.
		final double[] prfShotMaxPerSalvo = { 1e6 / computeProcessShotDuration(data) };
		// getPRF is scaled by 1e6, e.g. 0.001 becomes 1000.
		final double[] currentPrfShotPerSalvo = { data.getPRF() * 1e6 };
		// Duration of the 64 shots at the current PRF: 1e6 / 1000 * 64 = 64000.
		final double[] currentDurationPerSalvo = { 1e6 / (currentPrfShotPerSalvo[0]) * (shotCountPerSalvo[0]) };
		final IGate[][] gatesPerSalvo = { new IGate[0] };
		final double[] samplingFrequencyPerSalvo = { data.getTransducerReception().getSamplingFrequency() };
		// Intensity
		final double[] currentAverageIntensity = new double[1];
		final double[] currentAverageIntensityMin = new double[1];
		final double[] currentAverageIntensityMax = new double[1];
		final double[] averageIntensityAtMaxFreq = new double[1];
		final double[] averageIntensityAtMaxFreqMin = new double[1];
		final double[] averageIntensityAtMaxFreqMax = new double[1];
		// Pulsing
		final double[] pulseWidthNsPerSalvo = { data.getTransducerEmission().getPulseWidth() };
		final boolean[] phasedArrayPerSalvo = { data.getTransducerEmission().isPhasedArray() };
		// Limitations
		final double bandwidthAtMaxFreq = platformProperties.getStorageSpeedMax();
		// Result
		return new AcquisitionInformation(frameFwSize, frameSwSize, countOfSalvo, bandwidthAtMaxFreq, data.getTrigger(), shotCountPerSalvo,
				currentPrfShotPerSalvo, prfShotMaxPerSalvo, durationAtMaxFreqPerSalvo, currentDurationPerSalvo, samplingFrequencyPerSalvo, gatesPerSalvo,
				currentAverageIntensity, averageIntensityAtMaxFreq, currentAverageIntensityMin, currentAverageIntensityMax, averageIntensityAtMaxFreqMin,
				averageIntensityAtMaxFreqMax, pulseWidthNsPerSalvo, phasedArrayPerSalvo);
	}
	

	/**
	 * Average shot cost is the whole FMC estimate divided by the channel count, times 0.15.
	 * Example with 16 channels, 100 MHz halved to 50, depth 10 giving 500 points and delay 2
	 * giving 100 points: 152.6 + 160 + 1600 = 1912.6, divided by 16 gives 119.5, times 0.15 gives
	 * 17.9. With no active channels this is 0.0 / 0, so NaN.
	 */
	private static double computeProcessShotDuration(IFullSettingsDataATFM data)
	{
		// Même formule que pour le FMC
		final double samplingFrequency = data.getTransducerReception().getSamplingFrequency() / 2; // Sampling frequency in MHz
		final int channelCount = data.getTransducerReception().getActiveChannels().size();
		final double ddrBandwidth = 1600.0; // In MB/s
		// The cast truncates, so fractional samples of delay and depth are dropped.
		final int delayNum = (int) (data.getSamplingDelay() * samplingFrequency);
		final int depthNum = (int) (data.getSamplingDepth() * samplingFrequency);
		double fmcAcquisitionDuration = 
				1e6 * channelCount * channelCount * depthNum * 2.0 /*octets*/ / (ddrBandwidth * 1024 * 1024) + // ddrBandwidth converti en octets
				(channelCount * depthNum) / samplingFrequency + // Lecture des échantillons en mémoire RAM DDR
				channelCount * delayNum; // Décalage des temps de vol        
       // Retour le prix d'un shot moyen = prix du salve / nombre de shot
		final double shotDuration = fmcAcquisitionDuration / channelCount;
		// Multiplication par un coefficient correctif
		final double coeffCorrectif = 0.15; 
		return shotDuration * coeffCorrectif;
	}
	
	/**
	 * Trigger estimate is the same FMC term as the shot estimate, plus the water and material
	 * time-of-flight loops, profile extraction and EBI output, all times 0.84. The 1.02 margin is
	 * added by the caller. The loops run once per active channel, so with none they add nothing.
	 */
	private static double computeProcessTriggerDuration(IPlatformTools tools, IFullSettingsDataATFM data, int frameHeaderSize)
	{
		/* #################################################################################### */
		/* ############   Même formule que pour le FMC					 ############ */
		/* #################################################################################### */
		final double samplingFrequency = data.getTransducerReception().getSamplingFrequency() / 2; // Sampling frequency in MHz
		final int channelCount = data.getTransducerReception().getActiveChannels().size();
		final double ddrBandwidth = 1600.0; // In MB/s
		final int delayNum = (int) (data.getSamplingDelay() * samplingFrequency);
		final int depthNum = (int) (data.getSamplingDepth() * samplingFrequency);
		final double processFrequency = 100; // 100MHz
		final double fmcAcquisitionDuration =
				1e6 * channelCount * channelCount * depthNum * 2 /*octets*/ / (ddrBandwidth * 1024 * 1024) + // ddrBandwidth converti en octets
				(channelCount * depthNum) / samplingFrequency + // Lecture des échantillons en mémoire RAM DDR
				channelCount * delayNum; // Décalage des temps de vol
		/* #################################################################################### */
		/* ############ Extraction de temps de vol FPGA GKK2 + MicroBlaze + EBI		 ############ */
		/* #################################################################################### */
		// Mesure de la taille de la zone d'intégration
		SettingsComputerATFM.SettingsATFMInformation settingsATFMInformation = SettingsComputerATFM.preComputeSettings(frameHeaderSize, data);
		// Integration zone sizes, in points, bound the minimum processing time of each line.
		final int waterTofIntCount = settingsATFMInformation.water_length_int_x * settingsATFMInformation.water_length_int_z;
		final int materialTofIntCount = settingsATFMInformation.material_length_int_x * settingsATFMInformation.material_length_int_z;
		// Mesure du battement utilisé par EBI et FPGA GKK2 pour la lecture / écriture
		final int waterTofRawCount = settingsATFMInformation.water_length_raw_x * settingsATFMInformation.water_length_raw_z;
		final int materialTofRawCount = settingsATFMInformation.material_length_raw_x * settingsATFMInformation.material_length_raw_z;
		// Eau
		final double readFMC = 8.0 * depthNum / samplingFrequency; // Temps de lecture des écho-signaux en FMC par le FPGA GKK2  : Temps en µsec.
		final double waterTofInt = waterTofIntCount / processFrequency; // Temps en µsec.
		double processFtpWaterDuration = 0.0;  // Temps en µsec.
		// Boucle de mesure sur l'ensemble des lignes
		for (int i = 1; i <= channelCount; i++) {
			final double nbTofPerNLine = waterTofRawCount / processFrequency * i; // Temps en µsec.
			final double tofRow2Lines = 2.0 * settingsATFMInformation.water_length_raw_x * i / processFrequency; // Temps en µsec.
			// For line i, t1 is the slower of reading the FMC echoes and moving two rows. t2 is
			// the integration time or whatever raw TOF time is left after t1, whichever is larger.
			// Each line therefore costs at least readFMC + waterTofInt; with 500 points at 50,
			// readFMC = 8 * 500 / 50 = 80.
			double t1 = Math.max(readFMC, tofRow2Lines); // Temps en µsec.
			double t2 = Math.max(waterTofInt, nbTofPerNLine - t1); // Temps en µsec.
			processFtpWaterDuration += t1 +t2; // Temps en µsec.
		}
		// Matière
		final double materialTofInt = materialTofIntCount / processFrequency; // Temps en µsec.
		double processFtpMaterialDuration = 0.0;  // Temps en µsec.
		// Boucle de mesure sur l'ensemble des lignes
		for (int i = 1; i <= channelCount; i++) {
			final double nbTofPerNLine = materialTofRawCount / processFrequency * i; // Temps en µsec.
			final double tofRow2Lines = 2.0 * settingsATFMInformation.material_length_raw_x * i / processFrequency; // Temps en µsec.
			// Same per-line rule as the water loop, using the material zone sizes.
			final double t1 = Math.max(readFMC, tofRow2Lines); // Temps en µsec.
			final double t2 = Math.max(materialTofInt, nbTofPerNLine - t1); // Temps en µsec.
			processFtpMaterialDuration += t1 +t2; // Temps en µsec.
		}
		// Extraction du profil
		final double processProfilExtractionDuration = waterTofIntCount / processFrequency;  // Temps en µsec.
		// Sortie EBI
		final double microBlazeTransfertDuration = 2.0 * settingsATFMInformation.water_length_raw_x / processFrequency;  // Temps en µsec.
		// Temps de déclenchement total
		final double triggerDuration = fmcAcquisitionDuration + processFtpWaterDuration + processFtpMaterialDuration + 
																processProfilExtractionDuration + microBlazeTransfertDuration; // Temps en µsec.
		
		// Multiplication par un coefficient correctif
		final double coeffCorrectif = 0.84; 
		return triggerDuration * coeffCorrectif;
	}
}
