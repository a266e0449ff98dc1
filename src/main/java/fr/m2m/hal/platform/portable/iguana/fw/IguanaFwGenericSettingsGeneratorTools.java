/*
 * Derives HV pulse voltage settings from the settings data and writes them into the firmware chunk
 * setters. The generic path walks every salvo. It collects one PA tension and one tension per conv
 * HT group, and it throws if two transducers disagree. Each value is then linearized through the
 * settings adjuster before it is rounded and written. The ATFM path skips linearization and just
 * halves the transducer's tension across the two PA HT outputs.
 */
package fr.m2m.hal.platform.portable.iguana.fw;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.Arrays;
import java.util.Iterator;

public class IguanaFwGenericSettingsGeneratorTools {
    
    /**
     * The private constructor stops instances from being created, so the class is used only
     * through its static methods.
     */
    private IguanaFwGenericSettingsGeneratorTools() {
    }

    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster, IPlatformProperties platformProperties)
    {
        // The same object is passed as both the PA setter and the conv setter, which the combined
        // bound on T allows.
        initializePulseVoltage(data, setter, setter, settingsAjuster, platformProperties);
    }
    
    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter, IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster, IPlatformProperties platformProperties)
    {
        // With a null conv setter, conv groups are still collected and checked for conflicts, but
        // nothing is written for them.
        initializePulseVoltage(data, setter, null, settingsAjuster, platformProperties);
    }
    
    public static <T extends IChunkDigitizationPASetter> void initializePulseVoltagePAOnly(T setter, IFullSettingsDataATFM data)
    {
        ITransducerEmission transducer = data.getTransducerEmission();
        double pvPa = transducer.getPulseTension();
        // The tension is split evenly over the two PA HT outputs, so 75 becomes 37.5, and
        // Math.round turns that into 38 for each output.
        setter.set_staticParam_hv_pulse_voltage_pa(0 /* SYS_PA_HT_POSITIVE */, (int) Math.round(pvPa / 2.0));
        setter.set_staticParam_hv_pulse_voltage_pa(1 /* SYS_PA_HT_NEGATIVE */, (int) Math.round(pvPa / 2.0));
    }
    
    private static int getConvHTGroup(IPlatformProperties platformProperties, int convChIdx)
    {
        final int CHANNEL_COUNT = 4;
        // The four channels are divided evenly among the modules. For example, with 2 modules each
        // group holds 2 channels, so channel 3 falls in group 1, while with 1 module every channel
        // falls in group 0.
        int grpChCount = CHANNEL_COUNT / platformProperties.getConvHTModuleCount();
        if (convChIdx >= CHANNEL_COUNT)
        {
            throw new HALInvalidValueException("Invalid conventionnel channel #" +  convChIdx);
        }
        return convChIdx / grpChCount;
    }
    
    private static void initializePulseVoltage(IFullSettingsDataGeneric data, IChunkDigitizationPASetter setterPA, IChunkDigitizationConvSetter setterConv, ISettingsAjuster settingsAjuster, IPlatformProperties platformProperties)
    {
        // Setup PA HT
        double pvPa = -1;
        // -1 marks a tension that has not been seen yet, both for the PA value and for each conv
        // group slot.
        double pvConv[] = new double[platformProperties.getConvHTModuleCount()];
        Arrays.fill(pvConv, -1);
        
        // With null salvoes nothing is collected, so no setter is called.
        if (data.getSalvoes() != null)
        {
            for (ISalvoBase salvo: data.getSalvoes())
            {
                ITransducerEmission transducer = salvo.getTransducerEmission();
                // PA settings
                if (transducer.isPhasedArray())
                {
                    if (pvPa == -1)
                    {
                        pvPa = transducer.getPulseTension();
                    }
                    else
                    {
                        // Double.compare tests exact equality, so 100.0 and 100.0001 count as
                        // different tensions and throw.
                        if (Double.compare(pvPa, transducer.getPulseTension()) != 0)
                        {
                            throw new HALSettingsGeneratorDataInvalidException("PA Transducers can not have different pulse tension");
                        }
                    }
                }
                else
                {
                    // CONV settings
                    // All enabled transducer (used) on the given GrpConv must have the same pulse voltage
                    Iterator<Integer> activeChannelsIterator = transducer.getActiveChannels().iterator();
                    while (activeChannelsIterator.hasNext()) {
                        // Each active channel is first mapped to a conv output channel, and only
                        // then to its HT group, so the check applies per group and not per
                        // transducer.
                        int convChIdx = transducer.getChannelMapping(activeChannelsIterator.next()); // Atfm channel to conv output channel
                        int convGrpIdx = IguanaFwGenericSettingsGeneratorTools.getConvHTGroup(platformProperties, convChIdx);
                        if (pvConv[convGrpIdx] == -1)
                        {
                            pvConv[convGrpIdx] = transducer.getPulseTension();
                        }
                        else
                        {
                            if (Double.compare(pvConv[convGrpIdx], transducer.getPulseTension()) != 0) {
                                throw new HALSettingsGeneratorDataInvalidException("All UT Transducers of the same group must have the same pulse tension");
                            }
                        }
                    }                
                }
            }
        }
        
        // Update PA div2 pulse voltage settings
        if (pvPa != -1)
        {
            // Each PA output gets half of the pulse tension before linearization. For example, a
            // tension of 120 sends 60 to linearizePaHT for output 0 and for output 1.
            double htPositive = settingsAjuster.linearizePaHT(0 /* SYS_PA_HT_POSITIVE */, pvPa / 2);
            double htNegative = settingsAjuster.linearizePaHT(1 /* SYS_PA_HT_NEGATIVE */, pvPa / 2);
            
            setterPA.set_staticParam_hv_pulse_voltage_pa(0 /* SYS_PA_HT_POSITIVE */, (int) Math.round(htPositive));
            setterPA.set_staticParam_hv_pulse_voltage_pa(1 /* SYS_PA_HT_NEGATIVE */, (int) Math.round(htNegative));
        }
        
        // Update Conventionnal pulse voltage settings (none in the PA-only variant, which has no conv setter)
        for(int groupIdx = 0; groupIdx < pvConv.length; groupIdx++)
        {
            // A group is skipped when no active transducer used it or when the PA-only path
            // supplied no conv setter.
            if (pvConv[groupIdx] != -1 && setterConv != null)
            {
                double pvConvLin = settingsAjuster.linearizeConvHT(groupIdx, pvConv[groupIdx]);
                setterConv.set_staticParam_hv_pulse_voltage_conv(groupIdx, (int) Math.round(pvConvLin));
            }
        }
    }
}
