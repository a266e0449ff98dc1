/*
 * Base settings generator that fills a firmware settings buffer through a setter and checks
 * settings against platform and firmware limits. configure records the data and resets the setter
 * to defaults for the subclass's timeslot count. It then writes the frame version and the frame
 * layout registers taken from the firmware frame-size calculator. The check methods get
 * acquisition information for the full data, or for the data with partial settings merged in, and
 * test it for frame size, PRF and pulse width. exportSettings writes the setter's buffer as one
 * binary file and four text files, so it reflects the most recent configure and later setter
 * writes.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALInvalidPRFException;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALTooManyData;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * @formatter:off
 * Mother class of firmware generator.
 * For specialized firmware, sub class it then set settings registers.
 * After all this, implement your own checkFullSettingConfigurationInternal to adapt your algo.
 * 
 *@formatter:on
 */
public abstract class AGenericFwGenericSettingsGenerator<S extends IGenericFwGenericSettingsBufferWriter & IChunkFrameIdSetter & IChunkFrameSizeSetter
        & IChunkFMCSetter & IChunkBlockSelectSetter,
        FwProperties extends IHALFirmwareProperties,
        PlatformProperties extends IPlatformProperties> implements ISettingsGeneratorPortable {

    /**
     * Supplies the firmware frame-size calculator used by initializeBlockInfo whenever configure
     * runs.
     */
    private final IAcquisitionInformationGenerator acquisitionInformationGenerator;

    /**
     * Single setter whose buffer receives every register value; configure, exportSettings and the
     * setting-range queries all act on it.
     */
    private final S setter;

    private final FwProperties properties;

    private final PlatformProperties platformProperties;

    protected final IPlatformTools tools;

    private final IDataProvider dataProvider;

    /**
     * Null until configure has run at least once; after that it holds the data given to the latest
     * configure call.
     */
    private IFullSettingsData currentSettings = null;

    protected AGenericFwGenericSettingsGenerator(final IAcquisitionInformationGenerator acquisitionInformationGenerator, final S setter,
            final FwProperties properties, final PlatformProperties platformProperties, final IPlatformTools tools,
            final IDataProvider dataProvider) {
        super();
        this.acquisitionInformationGenerator = acquisitionInformationGenerator;
        this.setter = setter;
        this.properties = properties;
        this.platformProperties = platformProperties;
        this.tools = tools;
        this.dataProvider = dataProvider;
    }

    /**
     * Builds a mapper from a group-definition CSV and a settings CSV, for subclasses that need to
     * create the setter's mapper before calling this constructor.
     */
    protected static BufferMapperSupport createBufferMapperSupport(final File groupSettingCsvFile, final File settingsCsv) {
        return new BufferMapperSupport(new GroupGenerator(groupSettingCsvFile, settingsCsv));
    }

    protected IAcquisitionInformationGenerator getAcquisitionInformationGenerator() {
        return this.acquisitionInformationGenerator;
    }

    protected final S getSetter() {
        return this.setter;
    }

    protected final FwProperties getFwProperties() {
        return this.properties;
    }

    protected final PlatformProperties getPlatormProperties() {
        return this.platformProperties;
    }

    protected IDataProvider getDataProvider() {
        return this.dataProvider;
    }

    @Override
    public IFullSettingsData getCurrentSettings() {
        return this.currentSettings;
    }

    /**
     * Sets the frame layout registers. FMC data starts right after the header and shot data right
     * after the FMC block. For example, a header of 64 and an FMC block of 200 put FMC at 64 with
     * size 200 and shot data at 264. The footer address and size come straight from the
     * calculator.
     */
    protected void initializeBlockInfo(final IAcquisitionInformationGenerator acquisitionInformationGenerator, final IFullSettingsData data) {
        final IFrameSize frameSize = acquisitionInformationGenerator.getFrameSizeFw();
        final int shotBlockSize = frameSize.getShotBlockSize(data);
        final int frameChunkSize = frameSize.getFMCBlockSize(data);
        final int sizeOfFrame = frameSize.getFrameSize(data);
        final int footerAddress = frameSize.getFrameFooterAddress(data);
        final int footerSize = frameSize.getFrameFooterSize(data);

        // An empty shot block turns the block-select flag off; any nonzero size turns it on.
        if (shotBlockSize == 0) {
            this.setter.set_staticParam_fb_lossless_block_select(false);
        } else {
            this.setter.set_staticParam_fb_lossless_block_select(true);
        }

        this.setter.set_staticParam_size_frame_lossless(sizeOfFrame);

        this.setter.set_staticParam_addr_shot_lossless(frameSize.getFrameHeaderSize() + frameChunkSize);
        this.setter.set_staticParam_size_shot_lossless(shotBlockSize);

        this.setter.set_staticParam_addr_footer_lossless(footerAddress);
        this.setter.set_staticParam_size_footer_lossless(footerSize);

        this.setter.set_staticParam_size_fmc_lossless(frameChunkSize);
        this.setter.set_staticParam_addr_fmc_lossless(frameSize.getFrameHeaderSize());
    }

    @Override
    public void configure(final IFullSettingsData data) {

        // Stored before any setter work, so getCurrentSettings returns this data even if a later
        // step throws.
        this.currentSettings = data;

        final int timeslotCount = this.getTotalTimeslotCount(data);
        final S generatorDataContainer = this.getSetter();
        // Defaults are loaded before the frame version and block registers below are written,
        // sized by the subclass's timeslot count.
        generatorDataContainer.initializeWithDefaultValues(timeslotCount);
        generatorDataContainer.set_staticParam_frame_version((short) this.getFwProperties().getFrameVersion());

        // SET SHOT AND FRAME SIZE (HEADER & FRAME)
        this.initializeBlockInfo(this.getAcquisitionInformationGenerator(), data);
    }

    /**
     * Checks run in this order. A frame larger than the data provider's maximum fails at once.
     * Each salvo's pulse width must lie in the inclusive range for its kind, and the first salvo
     * outside it fails at once. PRF overruns are collected across all salvos and reported together
     * only if every pulse width passed. Subclasses can override this method to change the checks.
     */
    protected void checkFullSettingConfigurationInternal(final IFullSettingsData data, final IAcquisitionInformation infos) throws HALSettingsGeneratorDataInvalidException {
        // The maximum frame size depends on the firmware's low and high frame counts, which are
        // passed to the data provider.
        final int frameSizeMax = this.getDataProvider().getFrameSizeMax(this.getFwProperties().getRbProtectFrameCountLow(), this.getFwProperties().getRbProtectFrameCountHigh());
        LogSettings.printLn("HALPP: Frame size max = " + LogSettings.convertByteSizeToString(frameSizeMax) + " bytes");

        // check frame size against the maximum
        if (infos.getFrameSize() > frameSizeMax) {
            throw new HALTooManyData(infos.getFrameSize(), frameSizeMax);
        }

        String prfFailMsg = "";
        for (int salvoGroupIdx = 0; salvoGroupIdx < infos.getSalvoCount(); salvoGroupIdx++) {
            final ISalvoAcquisitionInformation salvoInfo = infos.getSalvoAcquisitonInformation(salvoGroupIdx);

            // Each salvo whose PRF is above its maximum adds a segment with its index, current PRF
            // and maximum, such as "#2[1200.0 Hz <= 1000.0 Hz] ; " for salvo 2 at 1200 Hz with a
            // limit of 1000 Hz.
            if (salvoInfo.getCurrentPRFShot() > salvoInfo.getPRFShotMax()) {
                prfFailMsg += String.format("#" + salvoGroupIdx + "[%.1f Hz <= %.1f Hz] ; ", salvoInfo.getCurrentPRFShot(), salvoInfo.getPRFShotMax());
            }

            final double pulseMinWidthNs;
            final double pulseMaxWidthNs;
            // Phased-array salvos use the platform's PA pulse-width bounds and all others use the
            // conventional bounds; both ends are inclusive.
            if (salvoInfo.isPhasedArray()) {
                pulseMinWidthNs = this.getPlatormProperties().getPaPulseWidthNsMin();
                pulseMaxWidthNs = this.getPlatormProperties().getPaPulseWidthNsMax();
            } else {
                pulseMinWidthNs = this.getPlatormProperties().getConvPulseWidthNsMin();
                pulseMaxWidthNs = this.getPlatormProperties().getConvPulseWidthNsMax();
            }

            if (salvoInfo.getPulseWidth() < pulseMinWidthNs || salvoInfo.getPulseWidth() > pulseMaxWidthNs) {
                throw new HALInvalidValueRangeException("Pulse Width for salvo " + salvoGroupIdx, salvoInfo.getPulseWidth(), pulseMinWidthNs, pulseMaxWidthNs);
            }
        }
        if (!prfFailMsg.isEmpty()) {
            throw new HALInvalidPRFException(prfFailMsg);
        }
    }

    @Override
    public final void checkFullSettingConfiguration(final IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException {
        // Final, so subclasses change the validation only through
        // checkFullSettingConfigurationInternal.
        this.checkFullSettingConfigurationInternal(data, this.getAcquisitionInformation(data));
    }

    @Override
    public final void checkPartialSettingConfiguration(final IFullSettingsData data, final IPartialSettingsGeneratorData dataPartial) throws HALSettingsGeneratorDataInvalidException {
        // The data must be an IFullSettingsDataGeneric for this cast. The partial settings are
        // applied through an aggregator wrapping it, and the checks run on that aggregator.
        final FullSettingsDataGenericAgregator fullData = new FullSettingsDataGenericAgregator((IFullSettingsDataGeneric) data);
        fullData.setPartialSettings(dataPartial);
        this.checkFullSettingConfigurationInternal(fullData, this.getAcquisitionInformation(fullData));
    }

    @Override
    public final void checkPartialSettingConfiguration(final IFullSettingsData data, final List<? extends IPartialSettingsGeneratorData> dataPartialList) throws HALSettingsGeneratorDataInvalidException {
        final FullSettingsDataGenericAgregator fullData = new FullSettingsDataGenericAgregator((IFullSettingsDataGeneric) data);
        // Partial settings are applied one by one in list order before a single check; an empty
        // list checks the wrapped data without changes.
        for (final IPartialSettingsGeneratorData dataPartial : dataPartialList) {
            fullData.setPartialSettings(dataPartial);
        }
        this.checkFullSettingConfigurationInternal(fullData, this.getAcquisitionInformation(fullData));
    }

    /**
     * Supplies the timeslot count that configure passes to the setter's default initialization.
     */
    protected abstract int getTotalTimeslotCount(final IFullSettingsData data);

    /**
     * Writes five files into the given folder: the binary buffer, full and lite text exports, and
     * full and lite exports in the old text layout. Each file is deleted and recreated before it
     * is written. Any failure is rethrown as an export exception carrying the path of the file
     * being written at that moment.
     */
    @Override
    public void exportSettings(final File rootDestinationFolder) {
        final File binFile = new File(rootDestinationFolder, "HAL_settings.bin");
        final File txtFile = new File(rootDestinationFolder, "HAL_settings.txt");
        final File txtFileLite = new File(rootDestinationFolder, "HAL_settings_lite.txt");
        final File txtFileOld = new File(rootDestinationFolder, "HAL_settings_old.txt");
        final File txtFileOldLite = new File(rootDestinationFolder, "HAL_settings_oldLite.txt");
        File currentFile = null;

        try {
            // init des identfiants de settings a 0
            this.getSetter().set_staticParam_settings_id((short) 0, (short) 0);

            currentFile = binFile;
            currentFile.delete();
            currentFile.createNewFile();
            this.getSetter().writeBuffer(currentFile);

            currentFile = txtFile;
            currentFile.delete();
            currentFile.createNewFile();
            this.getSetter().exportSettings(currentFile, false);

            currentFile = txtFileLite;
            currentFile.delete();
            currentFile.createNewFile();
            this.getSetter().exportSettings(currentFile, true);

            currentFile = txtFileOld;
            currentFile.delete();
            currentFile.createNewFile();
            this.getSetter().exportSettingsOld(currentFile, false);

            currentFile = txtFileOldLite;
            currentFile.delete();
            currentFile.createNewFile();
            this.getSetter().exportSettingsOld(currentFile, true);
        } catch (final Throwable t) {
            throw new HALExportSettingsException(currentFile.getAbsolutePath(), t);
        }
    }

    @Override
    public final void updateSettingsMapping() {
        // Refreshes the setter's group mapping; the range and existence queries below read the
        // mapping it leaves.
        this.setter.updateSettingsMapping();
    }

    @Override
    public final double getSettingMaxValue(final String settingName) {
        // The value depends on the setting's mapped bit size and type, as worked out by the
        // setter.
        return this.setter.getSettingMaxValue(settingName);
    }

    @Override
    public final double getSettingMinValue(final String settingName) {
        return this.setter.getSettingMinValue(settingName);
    }

    @Override
    public final boolean settingExists(final String settingName) {
        return this.setter.settingExists(settingName);
    }

}
