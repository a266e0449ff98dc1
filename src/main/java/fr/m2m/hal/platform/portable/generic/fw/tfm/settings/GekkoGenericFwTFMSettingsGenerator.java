/*
 * Turns full settings into the TFM firmware's settings buffer plus a separate time-of-flight
 * block, and updateSettings sends the two together to the data provider. configure rewrites the
 * settings so that a TFM salvo whose emission and reception share time of flights emits on one
 * channel per timeslot. It then rejects FMC timeslots that receive on too many channels and hands
 * the rewritten settings to the generic generator. The overridden hooks configureSalvoes and
 * configureSalvoGain add the TFM parameters to each salvo's timeslot range and gather every
 * salvo's converted table. The tofBlock field carries that block from configureSalvoes to
 * updateSettings.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMAreaPropertiesInternal;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.implementations.overwritter.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings generator of the TFM firmwares. Each TFM salvo also gets its image dimensions, its
 * transmit and receive channels, its TFM options and its digital gains; its time of flights,
 * converted to the firmware's grids, form the TOF block sent with the settings (offsets of a
 * salvo's emission and reception tables in offset_ftp_tofe_tab / offset_ftp_tofr_tab).
 */
public abstract class GekkoGenericFwTFMSettingsGenerator<SettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter, PlatformProperties extends IPlatformProperties>
		extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoFwTFMProperties, PlatformProperties> {

	/**
	 * Supplies the TOF conversion, the image area properties and the digital gain split used by
	 * the TFM steps.
	 */
	private final IFwTFMTools fwTools;

	/** TOF block of the current settings, null when no salvo carries time of flights. */
	private ByteBuffer tofBlock = null;

	/**
	 * Everything except fwTools goes to the generic generator; fwTools is kept for the TFM-only
	 * steps.
	 */
	public GekkoGenericFwTFMSettingsGenerator(final PlatformProperties platformProperties, final IGekkoFwTFMProperties fwProperties,
			final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IFwTFMTools fwTools, final IDataProvider dataProvider,
			final IAcquisitionInformationGenerator acquisitionInformationGenerator, final SettingsBufferWriter settingsBufferWriter,
			final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
		super(acquisitionInformationGenerator, settingsBufferWriter, fwProperties, platformProperties, settingsAjuster, tools, dataProvider,
				calibrationManager, firComputer);
		this.fwTools = fwTools;
	}

	/**
	 * The firmware processes one emission a timeslot: with the same time of flights in emission
	 * and reception, a timeslot emitting on several channels becomes one timeslot a channel, each
	 * with the receptions of the original timeslot.
	 *
	 * @return the settings as the firmware acquires them
	 */
	public static IFullSettingsDataGeneric createSettingsWithEmissionDecimator(final IFullSettingsDataGeneric data) {
		// With no salvo list there is nothing to split, so the input object itself is returned.
		if (data.getSalvoes() == null) {
			return data;
		}
		// Each salvo of data is added to result in order. A TFM salvo with identical emission and
		// reception TOF is wrapped so its multi-emission timeslots are split; every other salvo is
		// added unchanged.
		final FullSettingsDataGeneric result = new FullSettingsDataGeneric(data);
		for (final ISalvoBase salvo : data.getSalvoes()) {
			result.salvoes.add((salvo instanceof ISalvoTFM && ((ISalvoTFM) salvo).isTofERIdentical()) ? new SalvoTFMEmissionDecimator((ISalvoTFM) salvo) : salvo);
		}
		return result;
	}

	/**
	 * Overrides only the timeslot accessors of the wrapped salvo, and builds the expanded timeslot
	 * list once, in the constructor.
	 */
	private static final class SalvoTFMEmissionDecimator extends ASalvoTFMOverwritter {

		/**
		 * Expanded timeslots in salvo order. A timeslot appears as is, or as one clone per
		 * emission channel in the order getEmissionActiveChannels returns them.
		 */
		private final List<ITimeslotTFM> timeslots = new ArrayList<>();

		SalvoTFMEmissionDecimator(final ISalvoTFM salvo) {
			super(salvo);
			for (int timeslotIdx = 0; timeslotIdx < salvo.getTimeslotCount(); timeslotIdx++) {
				final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIdx);
				// A timeslot with zero or one emitting channel needs no split and is kept as the
				// same object.
				if (timeslot.getEmissionActiveChannels().size() <= 1) {
					this.timeslots.add(timeslot);
					continue;
				}
				for (final int channel : timeslot.getEmissionActiveChannels()) {
					// For example, a timeslot emitting on channels 2 and 5 and receiving on 0 to 7
					// yields two clones: one keeps only the emission delay of 2, the other only
					// that of 5, and both keep the receptions. The cast requires cloneSettings to
					// return a TimeslotTFM.
					final TimeslotTFM single = (TimeslotTFM) timeslot.cloneSettings();
					// Removing keys through the keySet view removes those entries from
					// emissionDelays, so the clone keeps only this channel's delay.
					single.emissionDelays.keySet().retainAll(Collections.singleton(channel));
					this.timeslots.add(single);
				}
			}
		}

		@Override
		public int getTimeslotCount() {
			return this.timeslots.size();
		}

		@Override
		public ITimeslotTFM getTimeslot(final int index) {
			return this.timeslots.get(index);
		}

		@Override
		public List<ITimeslotBase> getTimeslots() {
			// Read-only view of the expanded list, typed as the base timeslot interface.
			return Collections.<ITimeslotBase>unmodifiableList(this.timeslots);
		}
	}

	protected IFwTFMTools getFwTFMTools() {
		return this.fwTools;
	}

	/**
	 * @return the address of the TOF block in the firmware's memory
	 */
	protected int getBlockTOFOffset() {
		// Starting value of the running TOF offset in configureSalvoes, so every table offset is
		// relative to it; subclasses can override it.
		return 0;
	}

	@Override
	public void configure(final IFullSettingsData fullData) {
		// Splitting comes first so that the FMC check and the generic configuration both see one
		// emission per timeslot. The cast requires generic full settings.
		final IFullSettingsDataGeneric data = createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullData);
		// Throws before super.configure, so rejected settings never reach the generic
		// configuration.
		this.checkFMCConstraints(data);
		super.configure(data);
	}

	@Override
	public void updateSettings(final short currentSettingsMajorId, final short currentSettingsMinorId) {
		final SettingsBufferWriter setter = this.getSetter();
		// The settings id is written into the buffer right before it is sent.
		setter.set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
		// When no salvo produced a table, a null block with size 0 is passed.
		final int tofSize = this.tofBlock == null ? 0 : this.tofBlock.capacity();
		// Both the whole settings buffer and the TOF block go out in one call; a false result
		// becomes a HALInternalException.
		if (!this.getDataProvider().updateSettings(setter.getBuff(), 0, setter.getBuff().capacity(), this.tofBlock, 0, tofSize)) {
			throw new HALInternalException("Failed to update settings!");
		}
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation() {
		return this.getAcquisitionInformation(this.getCurrentSettings());
	}

	@Override
	public IAcquisitionInformationEx getAcquisitionInformation(final IFullSettingsData data) {
		return this.getAcquisitionInformationGenerator().getAcquisitionInformation(data);
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(final IPartialSettingsGeneratorData data) {
		return this.getAcquisitionInformation(Collections.singletonList(data));
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(final List<? extends IPartialSettingsGeneratorData> dataList) {
		// The aggregator starts from the current settings and receives each partial setting in
		// list order, and the result is built from that aggregate.
		final FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(this.getCurrentSettings());
		for (final IPartialSettingsGeneratorData data : dataList) {
			agregator.setPartialSettings(data);
		}
		return this.getAcquisitionInformationGenerator().getAcquisitionInformation(agregator);
	}

	/**
	 * One disabled TFM salvo of one timeslot, on channel 0.
	 */
	@Override
	protected IFullSettingsDataGeneric createSettingsHeaderOnly(final IFullSettingsDataGeneric data) {
		final FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data);
		final SalvoTFM fakeSalvo = new SalvoTFM();
		fakeSalvo.prf = 0.002;
		fakeSalvo.samplingDepth = 5.0;
		final TransducerEmission fakeTransducerEmission = new TransducerEmission();
		fakeTransducerEmission.channelsMapping.put(0, 0);
		fakeTransducerEmission.isPhasedArray = true;
		fakeSalvo.transducerEmission = fakeTransducerEmission;
		final TransducerReception fakeTransducerReception = new TransducerReception();
		fakeTransducerReception.averageMode = EAverageMode.DISABLED;
		fakeTransducerReception.channelsMapping.put(0, 0);
		fakeTransducerReception.isPhasedArray = true;
		fakeTransducerReception.samplingFrequency = 100.0;
		fakeSalvo.transducerReception = fakeTransducerReception;
		final TimeslotTFM fakeTimeslot = new TimeslotTFM();
		fakeTimeslot.emissionDelays.put(0, 0.0);
		fakeTimeslot.receptionDelays.put(0, 0.0);
		fakeSalvo.timeslots.add(fakeTimeslot);
		fakeData.salvoes.add(fakeSalvo);
		return fakeData;
	}

	/**
	 * TFM salvoes have no gate.
	 */
	@Override
	protected int[] getMaxGateResolutions() {
		return new int[0];
	}

	@Override
	protected void configureSalvoes(final IFullSettingsDataGeneric data) {
		// First pass: imageCount counts only enabled TFM salvoes, while the FMC flag turns on if
		// any TFM salvo has FMC, whether it is enabled or not.
		int imageCount = 0;
		boolean fmcEnabled = false;
		for (final ISalvoBase salvo : data.getSalvoes()) {
			if (salvo instanceof ISalvoTFM) {
				imageCount += ((ISalvoTFM) salvo).isEnabled() ? 1 : 0;
				fmcEnabled |= ((ISalvoTFM) salvo).isFMCEnabled();
			}
		}
		this.getSetter().set_staticParam_tfm_img_qty(imageCount);
		this.getSetter().set_staticParam_sum_vm(fmcEnabled);

		// Second pass: tofOffset starts at getBlockTOFOffset and grows by each table's byte size.
		// For example, with a base of 0 and tables of 4096 and 2048 bytes, the tables start at 0
		// and 4096 and the block is 6144 bytes.
		final List<ByteBuffer> tofTables = new ArrayList<>();
		int tofOffset = this.getBlockTOFOffset();
		TimeslotCursor timeslotCursor = new TimeslotCursor();
		for (int salvoIdx = 0; salvoIdx < data.getSalvoes().size(); salvoIdx++) {
			final ISalvoBase salvo = data.getSalvoes().get(salvoIdx);
			// The generic step advances the cursor past this salvo's timeslots, so the old index
			// and the new index minus one bound them inclusively.
			final int timeslotSettingsIdxMin = timeslotCursor.getTimeslotSettingsIdx();
			timeslotCursor = this.configureGenericSalvo(salvo, salvoIdx, timeslotCursor, false);
			if (salvo instanceof ISalvoTFM) {
				final ByteBuffer fwTof = this.configureTFMSalvo((ISalvoTFM) salvo, timeslotSettingsIdxMin, timeslotCursor.getTimeslotSettingsIdx() - 1,
						imageCount > 1, tofOffset);
				if (fwTof != null) {
					tofTables.add(fwTof);
					tofOffset += fwTof.capacity();
				}
			}
		}

		// Reset on every call so that a configuration without any table sends no block left over
		// from a previous one.
		this.tofBlock = null;
		if (!tofTables.isEmpty()) {
			// The size is the sum of all the tables; the buffer is direct and in native byte
			// order.
			this.tofBlock = ByteBuffer.allocateDirect(tofOffset - this.getBlockTOFOffset()).order(ByteOrder.nativeOrder());
			for (final ByteBuffer fwTof : tofTables) {
				// clear sets the position to 0 and the limit to the capacity, so put copies each
				// table whole and appends it right after the previous one.
				fwTof.clear();
				this.tofBlock.put(fwTof);
			}
			// Puts the position back at 0 after filling, so the block is read from its start.
			this.tofBlock.clear();
		}
	}

	/**
	 * Writes what a TFM salvo adds on its timeslots.
	 *
	 * @return the salvo's time of flights in the firmware's grids, or null when it has none
	 */
	private ByteBuffer configureTFMSalvo(final ISalvoTFM salvo, final int timeslotSettingsIdxMin, final int timeslotSettingsIdxMax,
			final boolean multiSalvoes, final int tofOffset) {
		final SettingsBufferWriter setter = this.getSetter();
		// Image dimensions are written only for an enabled salvo; the rest of this method runs for
		// disabled ones too.
		if (salvo.isEnabled()) {
			this.setTFMDimensions(salvo, timeslotSettingsIdxMin, timeslotSettingsIdxMax);
		}

		ByteBuffer fwTof = null;
		int tofeOffset = 0;
		int tofrOffset = 0;
		// A salvo without time of flights keeps both offsets at 0 and returns null, so it adds
		// nothing to the block.
		if (salvo.getTimesOfFlight() != null) {
			fwTof = this.getFwTFMTools().convertCivaTofToFWTof(salvo.getTimesOfFlight(), this.getPlatormProperties().getCountOfPAChannelMax(),
					this.getFwProperties().getTFMTofFwCountMax(), salvo);
			tofeOffset = tofOffset;
			// When emission and reception differ, the reception table starts halfway through the
			// converted buffer; when they are identical, both offsets point to the same table. For
			// example, an 8192-byte table at offset 4096 gives tofe 4096 and tofr 8192.
			tofrOffset = tofOffset + (salvo.isTofERIdentical() ? 0 : fwTof.capacity() / 2);
		}

		// Bit 0 is pixel data and bit 1 is FMC, so both enabled give 3 and FMC alone gives 2.
		final int tfmSelect = (salvo.isPixelDataEnabled() ? 1 : 0) | (salvo.isFMCEnabled() ? 2 : 0);
		for (int timeslotIdx = 0; timeslotIdx < salvo.getTimeslotCount(); timeslotIdx++) {
			// The salvo's timeslots take consecutive settings indexes starting at min.
			final int timeslotSettingsIdx = timeslotSettingsIdxMin + timeslotIdx;
			final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIdx);
			this.set_dynamicParam_ftp_tx_rx(salvo, timeslot, timeslotIdx, timeslotSettingsIdx);
			setter.set_dynamicParam_FTP_Digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay(), salvo.getTransducerReception().getSamplingFrequency());
			setter.set_dynamicParam_ftp_nbr_seq(timeslotSettingsIdx, salvo.getTimeslotCount());
			setter.set_dynamicParam_fb_lossless_tfm_select(timeslotSettingsIdx, tfmSelect);
			setter.set_dynamicParam_ftp_opt_echoDyn(timeslotSettingsIdx, salvo.isEchoDynXEnabled() || salvo.isEchoDynZEnabled());
			setter.set_dynamicParam_ftp_opt_multiSalvoes(timeslotSettingsIdx, multiSalvoes);
			setter.set_dynamicParam_ftp_mode(timeslotSettingsIdx, salvo.isEnabled());
			// Every timeslot of the salvo receives the salvo's last settings index.
			setter.set_dynamicParam_sq_tfm_seq_tsn(timeslotSettingsIdx, timeslotSettingsIdxMax);
			setter.set_dynamicParam_ftp_pci_mode(timeslotSettingsIdx, salvo.isPCIEnabled());
			setter.set_dynamicParam_ftp_tofd_mode(timeslotSettingsIdx, salvo.getTransducerReception().isTofd());
			// With FMC, the value is the reception channel count minus one, never below 0: 16
			// channels give 15 and no channel gives 0. Without FMC it is 0.
			setter.set_dynamicParam_vm_aperture(timeslotSettingsIdx, salvo.isFMCEnabled() ? Math.max(0, timeslot.getReceptionActiveChannels().size() - 1) : 0);
			setter.set_dynamicParam_ftp_offset_tofe_tab(timeslotSettingsIdx, tofeOffset);
			setter.set_dynamicParam_ftp_offset_tofr_tab(timeslotSettingsIdx, tofrOffset);
		}
		return fwTof;
	}

	/**
	 * TFM salvoes: the analog and first numeric gains as for the other salvoes, the rest of the
	 * digital gain in the firmware's data scale factor.
	 */
	@Override
	protected void configureSalvoGain(final ISalvoBase salvoBase, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax,
			final boolean calibrationModeEnabled) {
		// Non-TFM salvoes keep the generic gain handling unchanged.
		if (!(salvoBase instanceof ISalvoTFM)) {
			super.configureSalvoGain(salvoBase, timeslotSettingIdxMin, timeslotSettingIdxMax, calibrationModeEnabled);
			return;
		}
		final ISalvoTFM salvo = (ISalvoTFM) salvoBase;
		// The generic setup runs with the salvo's three gains and null as the fourth argument; the
		// TFM scale factor is then written over the same inclusive range.
		this.initializeGain(salvo, salvo.getAnalogicGainOnElementaryChannel(), salvo.getFirstNumericGainOnSum(), salvo.getSecondNumericGainOnSum(),
				null, timeslotSettingIdxMin, timeslotSettingIdxMax, calibrationModeEnabled);
		// Only the scale-adjust part is written to the timeslots; the post-processing part stays
		// in the returned object.
		final ITFMDigitalGains digitalGains = this.getFwTFMTools().computeTFMDigitalGains(salvo.getAnalogicGainOnElementaryChannel(),
				salvo.getFirstNumericGainOnSum(), salvo.getSecondNumericGainOnSum(), salvo.isBoostEnabled(), salvo.isPCIEnabled());
		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
			this.getSetter().set_dynamicParam_tfm_data_scale_factor(timeslotSettingsIdx, digitalGains.getScaleAdjustdB());
		}
	}

	/**
	 * Image in two zones A (top) and B (bottom) sharing one row: time of flights (_1) and pixels
	 * (_2) of each zone and of the whole image.
	 */
	protected void setTFMDimensions(final ISalvoTFM salvo, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax) {
		// The area is derived from the TOF grid size and the firmware's TOF limit. The cast
		// requires the tools to return the two-zone internal form.
		final ITFMAreaPropertiesInternal area = (ITFMAreaPropertiesInternal) this.getFwTFMTools().computeTFMAreaProperties(salvo.getTofXCount(),
				salvo.getTofYCount(), this.getFwProperties().getTFMTofCountMax());
		final int pixel_qty_x_1 = area.getTofX();
		final int pixel_qty_x_2 = area.getPixelX();
		final int pixel_qty_zA_1 = area.getTofZa();
		// One less than getPixelZa. For example, pixelX 40, pixelZa 33 and pixelZb 32 give a2 = 40
		// x 32 = 1280 and b2 = 40 x 32 = 1280.
		final int pixel_qty_zA_2 = area.getPixelZa() - 1;
		final int pixel_qty_zB_1 = area.getTofZb();
		final int pixel_qty_zB_2 = area.getPixelZb();
		final int pixel_qty_z_ab2 = area.getPixelZ();
		// The whole-image pixel rows must equal the salvo's pixel Y count; otherwise it throws
		// before any dimension is written.
		if (pixel_qty_z_ab2 != salvo.getPixelYCount()) {
			throw new HALInternalException("Invalid TFM settings !");
		}
		final SettingsBufferWriter setter = this.getSetter();
		for (int timeslotSettingsIdx = timeslotSettingIdxMin; timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
			setter.set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
			setter.set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);
			setter.set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
			setter.set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);
			// Zone B uses the same x counts as zone A.
			setter.set_dynamicParam_ftp_pixel_qty_x_b1(timeslotSettingsIdx, pixel_qty_x_1);
			setter.set_dynamicParam_ftp_pixel_qty_z_b1(timeslotSettingsIdx, pixel_qty_zB_1);
			setter.set_dynamicParam_ftp_pixel_qty_x_b2(timeslotSettingsIdx, pixel_qty_x_2);
			setter.set_dynamicParam_ftp_pixel_qty_z_b2(timeslotSettingsIdx, pixel_qty_zB_2);
			setter.set_dynamicParam_ftp_pixel_qty_x_ab2(timeslotSettingsIdx, pixel_qty_x_2);
			setter.set_dynamicParam_ftp_pixel_qty_z_ab2(timeslotSettingsIdx, pixel_qty_z_ab2);
			setter.set_dynamicParam_ftp_pixel_qty_a1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zA_1);
			setter.set_dynamicParam_ftp_pixel_qty_b1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zB_1);
			setter.set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zA_2);
			setter.set_dynamicParam_ftp_pixel_qty_b2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zB_2);
			// The whole TOF count uses the salvo's own TOF Y count rather than a sum of the zone
			// counts.
			setter.set_dynamicParam_ftp_pixel_qty_ab1(timeslotSettingsIdx, pixel_qty_x_1 * salvo.getTofYCount());
			setter.set_dynamicParam_ftp_pixel_qty_ab2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_z_ab2);
		}
	}

	/**
	 * Transmit channels: the emission channels when emission and reception share their time of
	 * flights, else the emission TOF grid; receive channels: the real reception channels.
	 */
	protected void set_dynamicParam_ftp_tx_rx(final ISalvoTFM salvo, final ITimeslotTFM timeslot, final int timeslotIdx, final int timeslotSettingsIdx) {
		final SettingsBufferWriter setter = this.getSetter();
		// With shared TOF, the emitting channels themselves are flagged; otherwise the timeslot's
		// emission TOF grid index is flagged in their place.
		if (salvo.isTofERIdentical()) {
			for (final int channelIdx : timeslot.getEmissionActiveChannels()) {
				setter.set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, channelIdx, true);
			}
		} else {
			setter.set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, timeslot.getEmissionTofGridIndex(), true);
		}
		for (final int channelIdx : timeslot.getReceptionActiveChannels()) {
			// Each reception index is mapped through the reception transducer's channel mapping
			// before it is flagged.
			setter.set_dynamicParam_ftp_rx_activ_ch(timeslotSettingsIdx, salvo.getTransducerReception().getChannelMapping(channelIdx), true);
		}
	}

	/**
	 * An FMC salvo may not receive on more channels at once than the platform has.
	 */
	protected void checkFMCConstraints(final IFullSettingsDataGeneric fullData) {
		// Only FMC-enabled TFM salvoes are checked. With a reception maximum of 64, for example, a
		// timeslot receiving on 65 channels throws.
		for (final ISalvoBase salvo : fullData.getSalvoes()) {
			if (salvo instanceof ISalvoTFM && ((ISalvoTFM) salvo).isFMCEnabled()) {
				for (int timeslotIdx = 0; timeslotIdx < salvo.getTimeslotCount(); timeslotIdx++) {
					if (salvo.getTimeslot(timeslotIdx).getReceptionActiveChannels().size() > this.getPlatormProperties().getCountOfPAChannelReceptionMax()) {
						throw new HALSettingsGeneratorDataInvalidException("Too many FMC reception channels in a timeslot");
					}
				}
			}
		}
	}
}
