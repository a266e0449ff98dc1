/*
 * Turns full and partial ATFM acquisition settings into a firmware settings buffer held by a typed
 * writer, and answers questions about the acquisition that results. configure() must run first: it
 * stores the full data in an aggregator, fills the writer with defaults and runs
 * SettingsComputerATFM. It then writes header, trigger, coder, gain and per-time-slot emission and
 * reception values, one time slot per active emission channel. Later configurePartial() calls
 * merge partial data into that aggregator and rewrite only the affected fields. updateSettings()
 * pushes the buffer to the data provider and exportSettings() writes it to five files, while the
 * check methods validate frame size, PRF and pulse width on temporary aggregators and leave the
 * stored one untouched.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALInvalidPRFException;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALTooManyData;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GenericFwGenericSettingsGeneratorHelper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.agregator.IFullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class GekkoGenericFwATFMSettingsGenerator<SettingsBufferWriter extends GekkoGenericFwATFMSettingsBufferWriter> implements ISettingsGeneratorPortable
{
	// Frame header (systeme+shots) size in bytes
	private final int FRAME_HEADER_SIZE;

	/**
	 * Shared by every subclass through createBufferMapperSupport(); it is the profiler block size
	 * reported by SettingsComputerATFM, fixed when the class loads.
	 */
	protected final static int extraSettingsSize = SettingsComputerATFM.getProfilerBlockSize(); //TODO : determiner profiler size avec un parametre du setting computer
	protected final static int extraSettingsOffset = 131072; // 128 kio
	
	
	private final IPlatformProperties platformProperties;
	private final IGenericFwATFMProperties fwProperties;
	private final ISettingsAjuster settingsAjuster;
	
	/** Initial configuration data + successive partial data */
	private IFullSettingsDataATFMAgregator agregator = null;
	
	private final IPlatformTools tools;
	private final IDataProvider dataProvider;
	
	/**
	 * Stays null until getAcquisitionInformationGenerator() creates it, and every read goes
	 * through that method.
	 */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	
	/**
	 * Owns the settings buffer: configure, partial, update and export steps all write into or read
	 * from this one instance, so values persist between calls until overwritten.
	 */
	private final SettingsBufferWriter settingsBufferWriter;
	
	
	/**
	 * Stores the collaborators as given; only the frame header size is derived here, so
	 * gekkoFWATFMProperties must be non-null at construction.
	 */
	public GekkoGenericFwATFMSettingsGenerator(IPlatformProperties platformProperties,
											IGenericFwATFMProperties gekkoFWATFMProperties,
											ISettingsAjuster settingsAjuster,
											IPlatformTools tools, IDataProvider dataProvider,
											SettingsBufferWriter settingsBufferWriter)
	{
		this.platformProperties = platformProperties;
		this.fwProperties = gekkoFWATFMProperties;
		this.settingsAjuster = settingsAjuster;
		this.tools = tools;
		this.dataProvider = dataProvider;
		this.settingsBufferWriter = settingsBufferWriter;
		this.FRAME_HEADER_SIZE = FrameCharacterizer.getHeaderSize(fwProperties.getFrameVersion());
	}
	
	/**
	 * Builds the mapping support for subclasses from the settings-group and settings CSV files,
	 * placing the extra settings block at extraSettingsOffset with extraSettingsSize.
	 */
	protected static BufferMapperSupport createBufferMapperSupport(File settingsGroupCsv, File settingsCsv)
	{
		return new BufferMapperSupport(
				new GroupGenerator(settingsGroupCsv, settingsCsv),
				8,
				extraSettingsOffset,
				extraSettingsSize
				);
	}
	
	protected SettingsBufferWriter getSetter()
	{
		return this.settingsBufferWriter;
	}
	
	
	@Override
	public IFullSettingsDataATFM getCurrentSettings()
	{
		// Returns null until configure() has run; afterwards it reflects the full data plus the
		// partials merged by configurePartial().
		return this.agregator;
	}
	
	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData)
	{
		return this.getAcquisitionInformationGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(IPartialSettingsGeneratorData partialSettingsGeneratorData)
	{
		// Merges one partial into a fresh aggregator built on the current settings, so the result
		// previews the change without altering the stored configuration or the writer.
		FullSettingsDataATFMAgregator agregator = new FullSettingsDataATFMAgregator(this.getCurrentSettings());
		agregator.setPartialSettings(partialSettingsGeneratorData);
		return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
	{
		// Partials are applied in list order onto one temporary aggregator, so the preview
		// reflects their combined effect.
		FullSettingsDataATFMAgregator agregator = new FullSettingsDataATFMAgregator(this.getCurrentSettings());
		for (IPartialSettingsGeneratorData partialSettingsGeneratorData : partialSettingsGeneratorDataList)
			agregator.setPartialSettings(partialSettingsGeneratorData);
		return getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
	}
	

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation()
	{
		// Uses the stored aggregator, so it describes the configuration last set by configure()
		// and configurePartial().
		return getAcquisitionInformation(this.agregator);
	}

	
	private IGenericFwATFMProperties getProperties()
	{
		return this.fwProperties;
	}
	
	
	/**
	 * Writes the lossless frame layout. The shot block starts right after the frame header and the
	 * FMC block: a 64-byte header and an empty FMC block give a shot address of 64. Lossless block
	 * selection is enabled only when the shot block is non-empty.
	 */
	private void setHeader(IFullSettingsData data)
	{
		// Set frame sizes
				IFrameSize frameSizeFw = getAcquisitionInformationGenerator().getFrameSizeFw();
				int shotSize = frameSizeFw.getShotBlockSize(data);
				int fmcSize = frameSizeFw.getFMCBlockSize(data);
				int frameSize = frameSizeFw.getFrameSize(data);

				int footerAddr = frameSizeFw.getFrameFooterAddress(data);
				int footerSize = frameSizeFw.getFrameFooterSize(data);	
				
				this.getSetter().set_staticParam_fb_lossless_block_select(shotSize != 0);
				this.getSetter().set_staticParam_size_frame_lossless(frameSize);
				this.getSetter().set_staticParam_addr_shot_lossless(frameSizeFw.getFrameHeaderSize() + fmcSize);
				this.getSetter().set_staticParam_size_shot_lossless(shotSize);
				this.getSetter().set_staticParam_addr_footer_lossless(footerAddr);
				this.getSetter().set_staticParam_size_footer_lossless(footerSize);
	}
	
	
	/**
	 * Built on the first call from platform properties, firmware properties and tools, then reused
	 * by all acquisition-information and frame-size queries.
	 */
	private IAcquisitionInformationGenerator getAcquisitionInformationGenerator()
	{
		if (this.acquisitionInformationGenerator == null)
			this.acquisitionInformationGenerator = new GekkoGenericFwATFMAcquisitionInformationGenerator(this.platformProperties, this.fwProperties, this.tools);
		return this.acquisitionInformationGenerator;
	}
	
	
	/**
	 * Order matters here: the aggregator is assigned before the gain steps because they read its
	 * emission channel count, and defaults are loaded before SettingsComputerATFM and the explicit
	 * setters, so the values those write are the ones that remain.
	 */
	@Override
	public void configure(IFullSettingsData fullData)
	{
		// (1) Get data and generate defaults settings
		IFullSettingsDataATFM data = (IFullSettingsDataATFM)fullData;
		this.agregator = new FullSettingsDataATFMAgregator(data);
		// The number of time slots equals the number of active emission channels; with none, no
		// per-slot values are written.
		int totalTimeslotCount = data.getTransducerEmission().getActiveChannels().size();

		this.getSetter().initializeWithDefaultValues(totalTimeslotCount);
		
		// (2) Compute settings
		SettingsComputerATFM atfmSettingsComputer = new SettingsComputerATFM(FRAME_HEADER_SIZE, this.getSetter());
		// Computes values such as the signal sample count, which is read back later as the
		// digitization depth of each time slot.
		atfmSettingsComputer.computeSettings(data);
		
		// (3) Set computed settings
		// (3a) x_frame_header
		this.getSetter().set_staticParam_settings_version(this.fwProperties.getFrameVersion());

		// (3b) Frame sizes and external triggers
		this.setHeader(data);
		GenericFwGenericSettingsGeneratorHelper.initializeTrigger(this.getSetter(), data.getTrigger());
		GenericFwGenericSettingsGeneratorHelper.initializeCoder(this.getSetter(), data.getCoder());
		// Simulated coder settings are optional and are written only when present.
		if(data.getCoderSimu() != null)
			GenericFwGenericSettingsGeneratorHelper.initializeCoderSimu(this.getSetter(), data.getCoderSimu());
			
		// (3c) Linearization settings
		this.settingsAjuster.configureLinearizationPASettings(this.getSetter());
		
		// (3d) emission
		this.initializePulseVoltage(this.getSetter(), data);

		// Calibration goes through the shared standard-firmware routine as a one-element list,
		// with the same writer passed for both of its setter roles.
		GekkoGenericFwStandardSettingsGenerator.initializeTransducerCalibration(this.getSetter(), this.getSetter(), Collections.singletonList(data.getTransducerCalibration()));
		
		// (3e)
		this.getSetter().set_staticParam_sq_time_slot_number(totalTimeslotCount);

		// (3f) gain (per frame)
		this.initializeGain(data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum());
		// The profile gain fills the w gain value and its adjustment is forced to 0; the partial
		// gain path never rewrites these two.
		this.initializeGainProfil(data.getNumericGainOnSumOfProfil(), 0);
		
		// (3g) sampling freq
		this.getSetter().set_staticParam_gl_sampling_pa(data.getTransducerReception().getSamplingFrequency());
		
		//(3h)
		this.getSetter().set_staticParam_indice_time_slot_max_rafale(1,0);
		// A single salvo is declared active.
		this.getSetter().set_staticParam_rafales_actives_qty(1);
		//(3i)
		Iterator<Integer> activeChEIterator = data.getTransducerEmission().getActiveChannels().iterator();
		// Each pass pairs time slot i with the i-th active emission channel from the iterator, so
		// the iterator advances once per slot and stops at the count taken above.
		for(int timeslotIdx = 0; timeslotIdx < totalTimeslotCount; ++timeslotIdx)
		{
			// Every slot gets the same fixed lossless TFM selection mask.
			this.getSetter().set_dynamicParam_fb_lossless_tfm_select(timeslotIdx, 0x1F);
			
			// (3i) Emission for the current time slot
			
			this.getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotIdx, data.getTransducerEmission().getPulseWidth());
			// The pipe delay comes from the firmware properties rather than the settings data, so
			// it is identical in every slot.
			this.getSetter().set_dynamicParam_pa_pipe_delay(timeslotIdx, this.fwProperties.getPAPipeDelay(), 100.0);
			
			// (3j) Acquisition for the current time slot
			
			for(int iCh : data.getTransducerReception().getActiveChannels())
			{
				// Every slot enables the same reception set in both the receive and summation
				// masks, translated to hardware channels through the reception channel mapping.
				this.getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotIdx,data.getTransducerReception().getChannelMapping(iCh),true);
				this.getSetter().set_dynamicParam_sum_active_ch (timeslotIdx,data.getTransducerReception().getChannelMapping(iCh),true);
			}
			// Emission is translated through the emission mapping, so the enabled hardware channel
			// can differ from the logical one; exactly one emitter is enabled per slot.
			int realEmissionChannelIdx = data.getTransducerEmission().getChannelMapping(activeChEIterator.next());
			this.getSetter().set_dynamicParam_pg_activ_ch (timeslotIdx,realEmissionChannelIdx,true);
			// The aperture is the count of active reception channels: 16 receivers give an
			// aperture of 16 in every slot.
			this.getSetter().set_dynamicParam_sum_aperture(timeslotIdx,data.getTransducerReception().getActiveChannels().size());
			this.getSetter().set_dynamicParam_sq_digit_delay(timeslotIdx,data.getSamplingDelay(), 100.0);
			this.getSetter().set_dynamicParam_sq_digit_depth(timeslotIdx,atfmSettingsComputer.getSignal_samples());
			this.getSetter().set_dynamicParam_sq_prf_value(timeslotIdx,data.getPRF());
		}
		
	}
	
	
	@Override
	public void configurePartial(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
	{
		for(IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList)
		{
			this.configurePartial(data);
		}
	}

	@Override
	public void configurePartial(IPartialSettingsGeneratorData partialData)
	{
		// Partial updates need the stored aggregator, so configure() must have run first.
		if(this.agregator == null)
			throw new HALSettingsGeneratorDataInvalidException("Configure with an IFullSettingsGeneratorData instance before use partial configuration.");
		
		// The first matching interface wins, so an object implementing several partial types is
		// handled only as the earliest one in this chain, with PRF checked before UT, trigger and
		// gain.
		if (partialData instanceof IPartialSettingsPRF)
			this.configurePartial((IPartialSettingsPRF)partialData);
		else if (partialData instanceof IPartialSettingsUT)
			this.configurePartial((IPartialSettingsUT)partialData);
		else if (partialData instanceof IPartialSettingsAcquisitionTrigger)
			this.configurePartial((IPartialSettingsAcquisitionTrigger)partialData);
		else if (partialData instanceof IPartialSettingsGain)
			this.configurePartial((IPartialSettingsGain)partialData);
		else if (partialData instanceof IPartialSettingsDataStreamEnabled)
		{
			// Data-stream partials change nothing and are not merged; they only reject a request
			// with FMC enabled.
			if (((IPartialSettingsDataStreamEnabled)partialData).isFMCEnabled())
				throw new HALUnsupportedOperationException("FMC mode is not supported with ATFM");
		}
		else
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
	}
	
	/**
	 * Merges the partial, reruns the subclass pulse-voltage step on the merged settings, then
	 * rewrites PRF and pulse width per time slot; the other per-slot fields are not rewritten
	 * here.
	 */
	private void configurePartial(IPartialSettingsUT partialData)
	{
		this.agregator.setPartialSettings(partialData);
		this.initializePulseVoltage(this.getSetter(), this.getCurrentSettings());
		// One time slot per active emission channel of the partial data, as in configure().
		int totalTimeslotCount = partialData.getTransducerEmission().getActiveChannels().size();
		for(int timeslotIdx = 0; timeslotIdx < totalTimeslotCount; ++timeslotIdx)
		{
			this.getSetter().set_dynamicParam_sq_prf_value(timeslotIdx,partialData.getPRF());
			this.getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotIdx, partialData.getTransducerEmission().getPulseWidth());
			
		}
	}
	
	/**
	 * Unlike the UT path, the slot count comes from the merged aggregator rather than from the
	 * partial; only the PRF value is rewritten.
	 */
	private void configurePartial(IPartialSettingsPRF partialData)
	{
		this.agregator.setPartialSettings(partialData);
		
		int totalTimeslotCount = this.agregator.getTransducerEmission().getActiveChannels().size();
		for(int timeslotIdx = 0; timeslotIdx < totalTimeslotCount; ++timeslotIdx)
			this.getSetter().set_dynamicParam_sq_prf_value(timeslotIdx,partialData.getPRF());
		
	}
	
	/**
	 * Rewrites only the three per-slot gain values; the profile gain written by
	 * initializeGainProfil is left as it was.
	 */
	private void configurePartial(IPartialSettingsGain data)
	{
		this.agregator.setPartialSettings(data);
		this.initializeGain(data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum());
	}
	
	/**
	 * Rewrites trigger and coder settings; simulated coder settings are not touched on this path.
	 */
	private void configurePartial(IPartialSettingsAcquisitionTrigger data)
	{
		this.agregator.setPartialSettings(data);
		
		GenericFwGenericSettingsGeneratorHelper.initializeTrigger(this.getSetter(), data.getTrigger());
		GenericFwGenericSettingsGeneratorHelper.initializeCoder(this.getSetter(), data.getCoder());
	}

	/**
	 * Subclass hook that writes pulse-voltage settings from full data; it is called from
	 * configure() and, with the merged settings, from the UT partial path.
	 */
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseVoltage(T setter,  IFullSettingsDataATFM data);

	/**
	 * Writes the same analog offset and the same two numeric sum gains into every time slot and
	 * logs them: with 4 active emitters, slots 0 to 3 receive identical values.
	 */
	private void initializeGain(double ana, double numSum1, double numSum2)
	{
		LogSettings.printLn("ana="+ana+" numSum1=" + numSum1 + " numSum2=" + numSum2);
		// The aggregator must already be set, which is why configure() assigns it before calling
		// this. There is one time slot per active emission channel.
		for (int timeslotSettingsIdx = 0; timeslotSettingsIdx < agregator.getTransducerEmission().getActiveChannels().size(); timeslotSettingsIdx++)
		{
			getSetter().set_dynamicParam_daca_offset(timeslotSettingsIdx,ana);	
			getSetter().set_dynamicParam_dg_gain_m_value(timeslotSettingsIdx,numSum1);
			getSetter().set_dynamicParam_dg_gain_ajust_m_value(timeslotSettingsIdx,numSum2);
		}
	}
	
	/**
	 * Writes the profile gain pair into every time slot, taking the slot count from the aggregator
	 * in the same way as initializeGain.
	 */
	private void initializeGainProfil( double numSum1, double numSum2)
	{
		LogSettings.printLn(" numSum1=" + numSum1 + " numSum2=" + numSum2);
		for (int timeslotSettingsIdx = 0; timeslotSettingsIdx < agregator.getTransducerEmission().getActiveChannels().size(); timeslotSettingsIdx++)
		{
			getSetter().set_dynamicParam_dg_gain_w_value(timeslotSettingsIdx,numSum1);
			getSetter().set_dynamicParam_dg_gain_ajust_w_value(timeslotSettingsIdx,numSum2);
		}
	}
	
	/**
	 * Writes the buffer once in binary and four times as text (full and lite, in both the current
	 * and old formats) into dstRootFolder, which must already exist for createNewFile to succeed.
	 */
	@Override
	public void exportSettings(File dstRootFolder)
	{
		File binFile =  new File(dstRootFolder, "HAL_settings.bin");
		File txtFile =  new File(dstRootFolder, "HAL_settings.txt");
		File txtFileLite =  new File(dstRootFolder, "HAL_settings_lite.txt");
		File txtFileOld =  new File(dstRootFolder, "HAL_settings_old.txt");
		File txtFileOldLite =  new File(dstRootFolder, "HAL_settings_oldLite.txt");

		File currentExportFile = null;
		try
		{
			// The settings id is set to 0/0 before export, so the files carry that id rather than
			// the one last sent by updateSettings(), and the writer keeps it afterwards.
			this.getSetter().set_staticParam_settings_id((short)0, (short)0);

			// (1) Binary settings
			currentExportFile = binFile;
			// Each file is deleted and recreated empty before it is written, so output from a
			// previous export is not appended to.
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().writeBuffer(currentExportFile);

			// (2) Text settings
			currentExportFile = txtFile;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettings(currentExportFile, false);
			
			// (3) Text setting lite
			currentExportFile = txtFileLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettings(currentExportFile, true);
			
			// (4) Old text settings
			currentExportFile = txtFileOld;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettingsOld(currentExportFile, false);
			
			// (5)Old text setting lites
			currentExportFile = txtFileOldLite;
			currentExportFile.delete();
			currentExportFile.createNewFile();
			this.getSetter().exportSettingsOld(currentExportFile, true);
		}
		catch(Throwable t)
		{
			// currentExportFile tracks the step in progress, so the wrapped exception names the
			// file that was being written; any Throwable, errors included, is wrapped.
			throw new HALExportSettingsException(currentExportFile.getAbsolutePath(), t);
		}
	}
	
	@Override
	public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId)
	{
		// The id is written into the buffer first, and then the whole buffer, from 0 to its
		// capacity, is sent to the data provider.
		this.getSetter().set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
		
		// send the settings buffer to the data provider
		this.dataProvider.updateSettings(this.getSetter().getBuffer(), 0, this.getSetter().getBuffer().capacity(), null,0,0);
	}
	
	@Override
	public void updateSettingsMapping()
	{
		// Delegates group remapping to the writer; the stored aggregator is not changed.
		this.getSetter().updateGroups();
	}
	
	@Override
	public double getSettingMaxValue(String name) {
		return this.getSetter().getSettingMaxValue(name);
	}

	@Override
	public double getSettingMinValue(String name) {
		return this.getSetter().getSettingMinValue(name);
	}
	
	@Override
	public boolean settingExists(String name)
	{
		return this.getSetter().settingExists(name);
	}
	
	/**
	 * Checks run in three stages. The frame size throws at once if it exceeds the provider maximum
	 * for the firmware's low and high protect frame counts. A pulse width out of range throws at
	 * the first offending salvo, while PRF violations are gathered across salvos and thrown
	 * together after the loop, so a pulse-width error hides any PRF message.
	 */
	protected void checkFullSettingConfigurationInternal(IFullSettingsData data, IAcquisitionInformation acquisitionInformation) throws HALSettingsGeneratorDataInvalidException
	{
		int frameSizeMax = this.dataProvider.getFrameSizeMax(this.getProperties().getRbProtectFrameCountLow(), this.getProperties().getRbProtectFrameCountHigh());
		if (acquisitionInformation.getFrameSize() > frameSizeMax)
			throw new HALTooManyData(acquisitionInformation.getFrameSize(), frameSizeMax);
		
		String prfExceptionMsg = "";
		for (int salvoIdx = 0; salvoIdx < acquisitionInformation.getSalvoCount(); ++salvoIdx)
		{
			ISalvoAcquisitionInformation salvoAcquisitionInformation = acquisitionInformation.getSalvoAcquisitonInformation(salvoIdx);
			if (salvoAcquisitionInformation.getCurrentPRFShot() > salvoAcquisitionInformation.getPRFShotMax())
			{
				// Each failing salvo appends an entry such as "#2[5000.0 Hz <= 4000.0 Hz] ; " for
				// a current PRF of 5000 against a maximum of 4000, formatted with the default
				// locale.
				prfExceptionMsg += "#"+salvoIdx+"["+String.format("%.1f Hz <= %.1f Hz", salvoAcquisitionInformation.getCurrentPRFShot(), salvoAcquisitionInformation.getPRFShotMax())+"] ; ";
			}
			{
				double pulseWidthMinNs;
				double pulseWidthMaxNs;
	
				// Phased-array salvos use the PA pulse width limits and the others the
				// conventional ones; both bounds are inclusive, so a width equal to a limit
				// passes.
				if (salvoAcquisitionInformation.isPhasedArray())
				{
					pulseWidthMinNs = this.platformProperties.getPaPulseWidthNsMin();
					pulseWidthMaxNs = this.platformProperties.getPaPulseWidthNsMax();
				}
				else
				{
					pulseWidthMinNs = this.platformProperties.getConvPulseWidthNsMin();
					pulseWidthMaxNs = this.platformProperties.getConvPulseWidthNsMax();
				}
				
				if (salvoAcquisitionInformation.getPulseWidth() < pulseWidthMinNs || salvoAcquisitionInformation.getPulseWidth() > pulseWidthMaxNs)
					throw new HALInvalidValueRangeException("Pulse Width for salvo " + salvoIdx, salvoAcquisitionInformation.getPulseWidth(), pulseWidthMinNs, pulseWidthMaxNs);
			}
		}	

		if (!prfExceptionMsg.isEmpty())
			throw new HALInvalidPRFException(prfExceptionMsg);
	}
	
	@Override
	public final void checkFullSettingConfiguration(IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException
	{
		// Final, so subclasses customize only the internal check; acquisition information comes
		// from the data passed in, not from the stored configuration.
		checkFullSettingConfigurationInternal(data, this.getAcquisitionInformation(data));
	}

	@Override
	public final void checkPartialSettingConfiguration(IFullSettingsData data, IPartialSettingsGeneratorData dataPartial) throws HALSettingsGeneratorDataInvalidException
	{
		// The cast requires ATFM full data; the check runs on a temporary aggregator and never
		// changes the stored one.
		FullSettingsDataATFMAgregator agregator = new FullSettingsDataATFMAgregator((IFullSettingsDataATFM)data);
		agregator.setPartialSettings(dataPartial);
		
		checkFullSettingConfigurationInternal(agregator, this.getAcquisitionInformation(agregator));
	}

	@Override
	public final void checkPartialSettingConfiguration(IFullSettingsData data,  List<? extends IPartialSettingsGeneratorData> dataPartialList) throws HALSettingsGeneratorDataInvalidException
	{
		// Partials are merged in list order before a single check, so only their combined result
		// is validated, not each intermediate step.
		FullSettingsDataATFMAgregator agregator = new FullSettingsDataATFMAgregator((IFullSettingsDataATFM)data);
		for(IPartialSettingsGeneratorData dataPartial : dataPartialList)
		{
			agregator.setPartialSettings(dataPartial);
		}

		checkFullSettingConfigurationInternal(agregator, this.getAcquisitionInformation(agregator));
	}
	
}
