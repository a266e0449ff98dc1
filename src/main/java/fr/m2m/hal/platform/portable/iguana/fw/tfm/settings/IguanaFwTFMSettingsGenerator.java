/*
 * Generates the settings for one platform's multiplexed firmware by specialising the generic
 * multiplexed settings generator. The constructor supplies the platform's tools, its
 * acquisition-information generator and its buffer writer. configure runs the generic
 * configuration and then postConfigure, which sets the static VCA flag and checks attenuator
 * consistency across salvoes. The generic generation path calls back into the overrides here. They
 * halve the PA pulse width and write four-area and join pixel dimensions for each timeslot
 * settings index. They repeat the previous timeslot's TX/RX activation in double bank mode, and
 * they reject FMC combined with double bank.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMx4AreaPropertiesInternal;
import fr.m2m.hal.platform.portable.iguana.fw.IguanaFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IguanaFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.tools.IguanaFwTFMTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

public class IguanaFwTFMSettingsGenerator extends GenericFwTFMWithMuxSettingsGenerator<GenericFwTFMWithMuxSettingsBufferWriter, IPlatformGenericPropertiesGen2> {

    public IguanaFwTFMSettingsGenerator(IPlatformGenericPropertiesGen2 platformProperties,
                                        File fwRoot, IGekkoFwTFMProperties fwProperties, File settingsGroupCsv, File settingsCsv,
                                        ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
        // The buffer mapper is built from the two CSV files, and the writer is sized with the
        // platform's maximum MUX PA reception channel count and PA channel count. The
        // IguanaFwTFMTools instance passed here is what getFwTFMTools later casts back.
        super(platformProperties, fwProperties, settingsAjuster, tools, new IguanaFwTFMTools(fwProperties, tools), dataProvider,
                new IguanaFwTFMAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
                new IguanaFwTFMWithMuxSettingsBufferWriter(createBufferMapperSupport(settingsGroupCsv, settingsCsv), fwProperties, platformProperties.getCountOfMUXPAChannelReceptionMax(), platformProperties.getCountOfPAChannelMax(), platformProperties), calibrationManager, firComputer);
    }

    @Override
    public void configure(IFullSettingsData fullData) {
        super.configure(fullData);
        // postConfigure reads getCurrentSettings, so it must run after the generic configure has
        // stored the new data.
        postConfigure();
    }

    private void postConfigure() {
        IFullSettingsDataGeneric data = getCurrentSettings();

        // Enable / disable VCA
        boolean enableVCA = false;
        // VCA is enabled as soon as one salvo has a non phased-array emission transducer; with no
        // salvoes it stays false.
        for (ISalvoBase salvo : data.getSalvoes()) {
            if (!salvo.getTransducerEmission().isPhasedArray()) {
                enableVCA = true;
                break;
            }
        }
        getSetter().set_staticParam_conv_enable_vca(enableVCA);

        // Check coherence of conv attenuators
        Boolean[] convAttenuatorEnabled = new Boolean[getPlatormProperties().getCountOfPAChannelReceptionMax()];
        // On vérifie que l'activation de l'atténuation conv est cohérente pour tous les salvo
        for (ISalvoBase salvo : data.getSalvoes()) {
            // Only non phased-array reception transducers are checked, keyed by their first mapped
            // channel; that index must be below getCountOfPAChannelReceptionMax or the array
            // access throws.
            if (!salvo.getTransducerReception().isPhasedArray()) {
                int chIdx = salvo.getTransducerReception().getChannelMapping(0);
                // The first salvo seen on a channel records its state. For example, channel 2 on
                // followed by channel 2 off throws, while channel 3 off fills its own slot.
                if (convAttenuatorEnabled[chIdx] == null) {
                    convAttenuatorEnabled[chIdx] = salvo.getTransducerReception().isConvAttenuatorEnabled();
                } else {
                    // The stored Boolean is unboxed here, so this compares the two values, not
                    // object identity.
                    if (convAttenuatorEnabled[chIdx] != salvo.getTransducerReception().isConvAttenuatorEnabled()) {
                        throw new HALInvalidValueException("All conv transducers must have same conv attenuator state !");
                    }
                }
            }
        }
    }

    @Override
    protected void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
        IguanaFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster, getPlatormProperties());
    }

    // The PA pulse width is written as half of the requested value
    @Override
    protected void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        // For example, a requested 100 ns is handed to the generic setter as 50 ns.
        super.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns / 2);
    }

    @Override
    protected int getBlockTOFOffset() {
        // The TOF block offset is the full capacity of the setter's settings buffer.
        return getSetter().getBuff().capacity();
    }

    @Override
    protected IguanaFwTFMTools getFwTFMTools() {
        // The cast holds because the constructor passes an IguanaFwTFMTools instance to super.
        return (IguanaFwTFMTools) super.getFwTFMTools();
    }

    @Override
    protected void setTFMDimensions(ISalvoTFM salvo, int timeslotSettingIdxMin, int timeslotSettingIdxMax) {
        // Compute settings
        ITFMx4AreaPropertiesInternal tfmAreaPropertiesInternal= getFwTFMTools().computeTFMAreaProperties(
                salvo.getTofXCount(), salvo.getTofYCount(), getFwProperties().getTFMTofCountMax());
        // The first-level values come from the TOF counts and the second-level values from the
        // pixel counts. Areas A, B and C have their second-level z reduced by one, while D and the
        // join keep the full pixel count.
        int pixel_qty_x_1 = tfmAreaPropertiesInternal.getTofX();
        int pixel_qty_x_2 = tfmAreaPropertiesInternal.getPixelX();
        int pixel_qty_zA_1 = tfmAreaPropertiesInternal.getTofZa();
        int pixel_qty_zA_2 = tfmAreaPropertiesInternal.getPixelZa() - 1;
        int pixel_qty_zB_1 = tfmAreaPropertiesInternal.getTofZb();
        int pixel_qty_zB_2 = tfmAreaPropertiesInternal.getPixelZb() - 1;
        int pixel_qty_zC_1 = tfmAreaPropertiesInternal.getTofZc();
        int pixel_qty_zC_2 = tfmAreaPropertiesInternal.getPixelZc() - 1;
        int pixel_qty_zD_1 = tfmAreaPropertiesInternal.getTofZd();
        int pixel_qty_zD_2 = tfmAreaPropertiesInternal.getPixelZd();
        int pixel_qty_z_ab2 = tfmAreaPropertiesInternal.getPixelZ();

        // The join z count must equal the salvo's pixel Y count; otherwise nothing is written and
        // an internal exception is raised.
        if (pixel_qty_z_ab2 != salvo.getPixelYCount()) {
            throw new HALInternalException("Invalid TFM settings !");
        }

        // The range is inclusive; if min exceeds max, no timeslot settings are written. The same x
        // values are written for every area.
        for (int timeslotSettingsIdx = timeslotSettingIdxMin ; timeslotSettingsIdx <= timeslotSettingIdxMax ; timeslotSettingsIdx++) {
            // ftp -> area A
            getSetter().set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);
            // ftp -> area B
            getSetter().set_dynamicParam_ftp_pixel_qty_x_b1(timeslotSettingsIdx, pixel_qty_x_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_b1(timeslotSettingsIdx, pixel_qty_zB_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_x_b2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_b2(timeslotSettingsIdx, pixel_qty_zB_2);
            // ftp -> area C
            getSetter().set_dynamicParam_ftp_pixel_qty_x_c1(timeslotSettingsIdx, pixel_qty_x_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_c1(timeslotSettingsIdx, pixel_qty_zC_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_x_c2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_c2(timeslotSettingsIdx, pixel_qty_zC_2);
            // ftp -> area D
            getSetter().set_dynamicParam_ftp_pixel_qty_x_d1(timeslotSettingsIdx, pixel_qty_x_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_d1(timeslotSettingsIdx, pixel_qty_zD_1);
            getSetter().set_dynamicParam_ftp_pixel_qty_x_d2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_d2(timeslotSettingsIdx, pixel_qty_zD_2);
            // ftp -> join
            getSetter().set_dynamicParam_ftp_pixel_qty_x_ab2(timeslotSettingsIdx, pixel_qty_x_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_z_ab2(timeslotSettingsIdx, pixel_qty_z_ab2);

            // Pixel count per area
            getSetter().set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zA_2);
            // Each area total is x times that area's second-level z. For example, pixel X 10 and
            // pixel Za 5 give z_a2 = 4 and an A total of 40.
            getSetter().set_dynamicParam_ftp_pixel_qty_b2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zB_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_c2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zC_2);
            getSetter().set_dynamicParam_ftp_pixel_qty_d2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zD_2);
            // The join total uses the unreduced pixel Z count.
            getSetter().set_dynamicParam_ftp_pixel_qty_ab2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_z_ab2);
        }
    }


    /**
     * Generate and send TX RX activation params settings
     * @param salvo the TFM salvo
     * @param timeslot the current timeslot
     * @param timeslotIdx index of the timeslot within the salvo
     * @param timeslotSettingsIdx index of the timeslot settings
     */
    @Override
    protected void set_dynamicParam_ftp_tx_rx(ISalvoTFM salvo, ITimeslotTFM timeslot, int timeslotIdx, int timeslotSettingsIdx) {
        // Double bank mode
        getSetter().set_dynamicParam_ftp_doublebank_mode(timeslotSettingsIdx, salvo.isDoubleBankModeEnabled());
        // Image build is set only for timeslots after the first in a double bank salvo.
        getSetter().set_dynamicParam_ftp_image_build(timeslotSettingsIdx, salvo.isDoubleBankModeEnabled() && (timeslotIdx > 0));

        // If double bank mode is enabled, keep the same TX / RX activation as the previous timeslot
        if (salvo.isDoubleBankModeEnabled() && timeslotIdx != 0) {
            // Activations are copied from the previous timeslot, not taken from the current one.
            if (timeslotIdx > 0) {
                ITimeslotTFM previousTimeslot = salvo.getTimeslot(timeslotIdx - 1);

                // TX
                if (salvo.isTofERIdentical()) {
                    for (int channelIdx : previousTimeslot.getEmissionActiveChannels()) {
                        getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, channelIdx, true);
                    }
                } else {
                    getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, previousTimeslot.getEmissionTofGridIndex(), true);
                }

                // RX
                for (int channelIdx : previousTimeslot.getReceptionActiveChannels()) {
                    // RX channel indices pass through the reception transducer's channel mapping,
                    // whereas TX indices are used as they are.
                    getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotSettingsIdx, salvo.getTransducerReception().getChannelMapping(channelIdx), true);
                }
            }
        } else { // If double bank mode is disabled, call generic behavior
            // This branch also covers timeslot 0 of a double bank salvo, so the first timeslot
            // gets its own activations.
            super.set_dynamicParam_ftp_tx_rx(salvo, timeslot, timeslotIdx, timeslotSettingsIdx);
        }
    }

    /**
     * Check the validity of the setup against the FMC constraints
     */
    @Override
    protected void checkFMCConstraints(IFullSettingsDataGeneric fullData) {
        // The generic FMC checks run first.
        super.checkFMCConstraints(fullData);

        boolean hasFMC = false;
        boolean hasDB = false;

        // Only TFM salvoes count. The flags accumulate across salvoes, so FMC on one salvo and
        // double bank on another also throws.
        for (ISalvoBase aSalvo : fullData.getSalvoes()) {
            if (aSalvo instanceof ISalvoTFM) {
                ISalvoTFM salvo = (ISalvoTFM)aSalvo;
                hasFMC = hasFMC || salvo.isFMCEnabled();
                hasDB = hasDB || salvo.isDoubleBankModeEnabled();
            }
        }
        if(hasFMC && hasDB){
            throw new HALException("With FMC data block enabled, double bank optimisation is not allowed");
        }
    }

    @Override
    protected boolean isIIRSettingsDynamic() {
        return true;
    }

    @Override
    protected void checkFullSettingConfigurationInternal(IFullSettingsData data, IAcquisitionInformation acquisitionInformation) throws HALSettingsGeneratorDataInvalidException {
        super.checkFullSettingConfigurationInternal(data, acquisitionInformation);
        // After the generic checks, the pulser intensity check shared with the standard generator
        // is applied.
        IguanaFwStandardSettingsGenerator.checkFullSettingConfigurationPulserIntensity(data, acquisitionInformation, getPlatormProperties());
    }
}
