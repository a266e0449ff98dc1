/*
 * Builds Iguana firmware settings on top of the generic standard settings generator. It supplies
 * an Iguana acquisition-information generator and a buffer writer whose mapping comes from the two
 * CSV files. It overrides a few base steps: pulse voltage setup, pulse width scaling, conv
 * attenuator writes ahead of gain, and IIR/FIR switching. After the base configure pass it runs
 * its own post-configuration. It also adds a pulser current check to the full-settings validation.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALHwSecurityException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.IguanaFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;
import java.util.List;

public class IguanaFwStandardSettingsGenerator
        extends GekkoGenericFwStandardSettingsGenerator<IguanaFwStandardSettingsBufferWriter, IPlatformGenericPropertiesGen2> {

    public IguanaFwStandardSettingsGenerator(IPlatformGenericPropertiesGen2 platformProperties, File fwRoot, IGekkoGenericFwStandardProperties fwProperties, File settingsGroupCsv, File settingsCsv, ISettingsAjuster settingsAjuster, IPlatformTools tools, IDataProvider dataProvider, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
        // Only the acquisition-information generator receives fwRoot; the buffer writer gets a
        // mapper support built from settingsGroupCsv and settingsCsv.
        super(platformProperties, fwProperties, settingsAjuster, tools, dataProvider, new IguanaFwStandardAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools), new IguanaFwStandardSettingsBufferWriter(platformProperties, fwProperties, createBufferMapperSupport(settingsGroupCsv, settingsCsv)), calibrationManager, firComputer);
    }

    @Override
    protected void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
        // Delegates to the shared Iguana helper, handing it this generator's setter and platform
        // properties.
        IguanaFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster, getPlatormProperties());
    }

    @Override
    protected void set_dynamicParam_pg_pulse_width_pa(int numtimeslot, double pulsewidth_ns) {
        // The width is halved before the base writes it, e.g. a 100 ns request is passed on as 50
        // ns.
        super.set_dynamicParam_pg_pulse_width_pa(numtimeslot, pulsewidth_ns / 2.0);
    }

    @Override
    public void configure(IFullSettingsData fullData) {
        super.configure(fullData);
        // Runs only after the base configuration pass, so the VCA enable and RX override values it
        // sets are written last.
        postConfigure();
    }

    /**
     * Reset the multiplexage constraints.<br/>
     * @param countOfTotalTimeslots the count of total timeslots
     */
    @Override
    protected void resetMuxConstraint(int countOfTotalTimeslots) {
        // Passes the total timeslot count straight to the setter.
        getSetter().resetMuxConstraint(countOfTotalTimeslots);
    }

    /**
     * Post configuration hook - deactivate gain ramp if only PA mode is activated.
     */
    private void postConfigure() {
        IFullSettingsDataGeneric data = getCurrentSettings();

        // Deactivate gain ramp if only PA mode is activated.
        boolean enableVCA = false;
        // VCA is enabled as soon as one salvo emits through a non-phased-array transducer; with no
        // salvoes or only PA salvoes it stays disabled.
        for (ISalvoBase salvo : data.getSalvoes()) {
            if (!salvo.getTransducerEmission().isPhasedArray()) {
                enableVCA = true;
                break;
            }
        }
        getSetter().set_staticParam_conv_enable_vca(enableVCA);

        // Every timeslot of every salvo gets the same RX override flag, taken from the always-RX
        // mode of the settings.
        int tsCount = SettingsGeneratorDataTools.totalTimeslotCount(data);
        for (int timeslotIdx = 0 ; timeslotIdx < tsCount ; timeslotIdx++) {
            getSetter().set_dynamicParam_pg_rx_override(timeslotIdx, data.isAlwaysRxModeEnabled());
        }

        // Indexed by reception channel, with null meaning no conv salvo seen yet; the channel from
        // getChannelMapping(0) must be below the PA reception channel maximum or the array access
        // throws.
        Boolean[] convAttenuatorEnabled = new Boolean[getPlatormProperties().getCountOfPAChannelReceptionMax()];
        for (ISalvoBase salvo : data.getSalvoes()) {
            if (!salvo.getTransducerReception().isPhasedArray()) {
                int chIdx = salvo.getTransducerReception().getChannelMapping(0);
                if (convAttenuatorEnabled[chIdx] == null) {
                    convAttenuatorEnabled[chIdx] = salvo.getTransducerReception().isConvAttenuatorEnabled();
                } else if (convAttenuatorEnabled[chIdx] != salvo.getTransducerReception().isConvAttenuatorEnabled()) {
                    // Two conv salvoes on the same channel with different attenuator states are
                    // rejected; the array serves only this check and is never written to the
                    // setter.
                    throw new HALInvalidValueException("All conv transducers must have same conv attenuator state !");
                }
            }
        }
    }

    @Override
    protected void initializeGain(ISalvoBase salvoBase,
            double ana, double numSum1, double numSum2, List<Double> beamBalancingGain,
            int timeslotSettingIdxMin, int timeslotSettingIdxMax,  boolean calibrationModeEnabled) {

        // conv attenuator
        if (!salvoBase.getTransducerReception().isPhasedArray()) {
            // Only conv reception writes the attenuator, using its first mapped channel, before
            // the base gain setup; PA reception leaves it untouched.
            getSetter().set_staticParam_conv_attenuator(salvoBase.getTransducerReception().getChannelMapping(0), salvoBase.getTransducerReception().isConvAttenuatorEnabled());
        }

        super.initializeGain(salvoBase, ana, numSum1, numSum2, beamBalancingGain, timeslotSettingIdxMin, timeslotSettingIdxMax, calibrationModeEnabled);
    }

    @Override
    protected boolean isIIRSettingsDynamic() {
        // Declares IIR settings as dynamic for this platform.
        return true;
    }

    @Override
    protected boolean isFIRFreqMinEnableIIR() {
        // Enables the FIR minimum-frequency threshold that switches to IIR.
        return true;
    }

    @Override
    protected double getFIRFreqMinEnableIIR() {
        // The threshold value comes from the platform properties.
        return getPlatormProperties().getFIRFreqMinEnableIIR();
    }

    @Override
    protected void checkFullSettingConfigurationInternal(IFullSettingsData data, IAcquisitionInformation acquisitionInformation) throws HALSettingsGeneratorDataInvalidException {
        super.checkFullSettingConfigurationInternal(data, acquisitionInformation);
        // The pulser current check runs only after the base checks pass, so base failures are
        // reported first.
        checkFullSettingConfigurationPulserIntensity(data, acquisitionInformation, getPlatormProperties());
    }

    public static void checkFullSettingConfigurationPulserIntensity(IFullSettingsData _data, IAcquisitionInformation acquisitionInformation, IPlatformGenericPropertiesGen2 platformProperties) throws HALSettingsGeneratorDataInvalidException {
        // The data must be a generic implementation, otherwise the cast throws ClassCastException.
        IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) _data;
        String msg = "";
        // Loops over the acquisition salvo count and reads data salvoes by the same index, so the
        // data needs at least that many salvoes.
        for (int salvoIdx = 0 ; salvoIdx < acquisitionInformation.getSalvoCount() ; salvoIdx++) {
            ISalvoAcquisitionInformation salvoAcquisitionInformation = acquisitionInformation.getSalvoAcquisitonInformation(salvoIdx);
            ISalvoBase salvo = data.getSalvoes().get(salvoIdx);
            boolean isPA = salvo.getTransducerEmission().isPhasedArray();
            // A PA salvo fails when its average current reaches the PA pulser limit. Any salvo, PA
            // or conv, fails when its maximum average current reaches the PA group limit. Each
            // limit trips at equality.
            if ((isPA && (salvoAcquisitionInformation.getCurrentAverageIntensity() >= platformProperties.getPaPulserIntensityMax())) || (salvoAcquisitionInformation.getCurrentAverageIntensityMax() >= platformProperties.getPaPulserGroupIntensityMax())) {
                msg += "PA #" + salvoIdx + String.format("[%.1f < %.1fmA; %.1f < %.1fmA] ; ", salvoAcquisitionInformation.getCurrentAverageIntensity(), platformProperties.getPaPulserIntensityMax() , salvoAcquisitionInformation.getCurrentAverageIntensityMax(), platformProperties.getPaPulserGroupIntensityMax());
            } else if (!isPA && (salvoAcquisitionInformation.getCurrentAverageIntensity() >= platformProperties.getConvPulserIntensityMax())) {
                // A conv salvo is checked against the conv limit only when the group check above
                // passed.
                msg += "Conv #" + salvoIdx + String.format("[%.1f < %.1fmA] ; ", salvoAcquisitionInformation.getCurrentAverageIntensity(), platformProperties.getConvPulserIntensityMax());
            }
        }
        // Offending salvoes are all collected first, then reported together in one
        // HALHwSecurityException.
        if (!msg.isEmpty()) {
            throw new HALHwSecurityException("Pulser intensity too high ! ; " + msg);
        }
    }
}
