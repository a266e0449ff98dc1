package fr.m2m.hal.platform.portable.generic.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALHwSecurityException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidPRFException;
import fr.m2m.hal.exceptions.HALInvalidValueRangeException;
import fr.m2m.hal.exceptions.HALTooManyData;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.iguana.fw.IguanaFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.IguanaFwAutotestSettingsHelper;
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.EGateThresholdType;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings generators of the firmware supports, built on the firmware folders of hal/ and the
 * instrument stand-in: the buffer they send, refusals, partial update, export and calibration
 * check.
 */
public class SettingsGeneratorsTest
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private static final EnumFirmwareCategory STANDARD = EnumFirmwareCategory.STANDARD;

    static TransducerEmission emission(final boolean pa, final double tension, final double pulseWidth, final int... channels)
    {
        final TransducerEmission e = new TransducerEmission();
        e.isPhasedArray = pa;
        e.pulseTension = tension;
        e.pulseWidth = pulseWidth;
        for (int i = 0; i < channels.length; i++)
            e.channelsMapping.put(i, channels[i]);
        return e;
    }

    static TransducerReception reception(final boolean pa, final EAverageMode average, final int... channels)
    {
        final TransducerReception r = new TransducerReception();
        r.isPhasedArray = pa;
        r.samplingFrequency = 100;
        r.averageMode = average;
        for (int i = 0; i < channels.length; i++)
            r.channelsMapping.put(i, channels[i]);
        return r;
    }

    /**
     * PA salvo on 4 channels from realChannel, 2 timeslots (delays 0.1 µs a channel), 60 V, 1 kHz,
     * delay 10, depth 20; gate 1 signal decimated by 1 and 4 (12-22 µs), gate 2 peak (15-20 µs) at
     * 50 %; TCG on timeslot 0: +10 dB over 0.5 µs.
     */
    static Salvo paSalvo(final int realChannel, final double pulseWidth)
    {
        final Salvo s = new Salvo();
        s.transducerEmission = emission(true, 60, pulseWidth, realChannel, realChannel + 1, realChannel + 2, realChannel + 3);
        s.transducerReception = reception(true, EAverageMode.DISABLED, realChannel, realChannel + 1, realChannel + 2, realChannel + 3);
        s.prf = 0.001;
        s.samplingDelay = 10;
        s.samplingDepth = 20;
        s.analogicGainOnElementaryChannel = 20;
        s.firstNumericGainOnSum = 6;
        s.secondNumericGainOnSum = 1;
        s.setBeamBalancingGains(Arrays.asList(0.0, 2.0));
        s.fir = new FIRDefault();
        final Gate signal = new Gate();
        signal.id = 1;
        signal.signalEnabled.addAll(Arrays.asList(1, 4));
        final Gate peak = new Gate();
        peak.id = 2;
        peak.isPeakEnabled = true;
        peak.threshold = 50;
        peak.thresholdType = EGateThresholdType.POSITIVE;
        for (int ts = 0; ts < 2; ts++)
        {
            final Timeslot t = new Timeslot();
            for (int c = 0; c < 4; c++)
            {
                t.emissionDelays.put(c, 0.1 * c);
                t.receptionDelays.put(c, 0.1 * c);
            }
            s.timeslots.add(t);
            signal.setDelay(ts, 12);
            signal.setDepth(ts, 10);
            peak.setDelay(ts, 15);
            peak.setDepth(ts, 5);
        }
        ((Timeslot) s.timeslots.get(0)).tcgCurve = Firmwares.stub(ITCGCurve.class, "getPoints",
                Arrays.asList(Firmwares.stub(ITCGPoint.class, "getTime", 0.0, "getGain", 0.0), Firmwares.stub(ITCGPoint.class, "getTime", 0.5, "getGain", 10.0)),
                "getGainOffset", 1.5, "isSynchronized", true);
        s.gates.add(signal);
        s.gates.add(peak);
        return s;
    }

    /** Conventional salvo on channel 0, one timeslot, 100 V, 200 ns, 2 kHz, averaging 4, default FIR. */
    static Salvo convSalvo()
    {
        final Salvo s = new Salvo();
        s.transducerEmission = emission(false, 100, 200, 0);
        s.transducerReception = reception(false, EAverageMode.AVERAGE_4, 0);
        s.prf = 0.002;
        s.samplingDelay = 5;
        s.samplingDepth = 10;
        s.analogicGainOnElementaryChannel = 12;
        s.fir = new FIRDefault();
        final Timeslot t = new Timeslot();
        t.emissionDelays.put(0, 0.0);
        t.receptionDelays.put(0, 0.0);
        s.timeslots.add(t);
        return s;
    }

    static Trigger trigger()
    {
        final Trigger t = new Trigger();
        t.type = ETriggerType.TIMER;
        t.timerFrequency = 50;
        t.visualizationTimerFrequency = 25;
        return t;
    }

    static ITransducerCalibration calibration(final int realChannel)
    {
        return Firmwares.stub(ITransducerCalibration.class, "isPhasedArray", true, "getActiveChannels", new TreeSet<>(Arrays.asList(0, 1)),
                "getChannelMapping", (Function<Object[], Object>) a -> realChannel + (int) a[0],
                "getBalancingGain", (Function<Object[], Object>) a -> 1.5 * ((int) a[0] + 1));
    }

    static FullSettingsDataGeneric standard(final Salvo... salvoes)
    {
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        data.salvoes.addAll(Arrays.asList(salvoes));
        data.trigger = trigger();
        data.coder = input -> null;
        data.saturationDetectionEnabled = true;
        data.transducerCalibrations = Collections.singletonList(calibration(0));
        return data;
    }

    /** ATFM: emission on 0-3, reception on 0-15, 60 V, 100 ns, 1 kHz, delay 2, depth 10. */
    static IFullSettingsDataATFM atfm()
    {
        return atfm(emission(true, 60, 100, 0, 1, 2, 3));
    }

    static IFullSettingsDataATFM atfm(final TransducerEmission emission)
    {
        return Firmwares.stub(IFullSettingsDataATFM.class, "getTransducerEmission", emission,
                "getTransducerReception", reception(true, EAverageMode.DISABLED, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15),
                "getTransducerCalibration", calibration(0), "getTrigger", trigger(), "getCoder", (ICoder) input -> null, "getPRF", 0.001,
                "getSamplingDelay", 2.0, "getSamplingDepth", 10.0, "getAnalogicGainOnElementaryChannel", 10.0, "getFirstNumericGainOnSum", 6.0,
                "getSecondNumericGainOnSum", 0.0, "getNumericGainOnSumOfProfil", 0.0);
    }

    private static ISettingsGeneratorPortable configure(final Firmwares platform, final EnumFirmwareCategory category, final IFullSettingsData data)
    {
        final ISettingsGeneratorPortable generator = platform.support(category).getSettingsGenerator();
        generator.configure(data);
        generator.updateSettings((short) 1, (short) 2);
        return generator;
    }

    /** Asserts fields of the buffer at an iteration: name, value, name, value... */
    private static void assertFields(final BufferMapperSupport sent, final int iteration, final Object... namesAndValues)
    {
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            final String name = (String) namesAndValues[i];
            assertEquals(name, namesAndValues[i + 1], sent.getParamSizeInBit(name) == 32 ? sent.getSignedParam(name, iteration) : sent.getUnsignedParam(name, iteration));
        }
    }

    private static void assertRefused(final Class<? extends HALException> refusal, final ISettingsGeneratorPortable generator, final IFullSettingsData data)
    {
        try
        {
            generator.checkFullSettingConfiguration(data);
            fail("accepted");
        }
        catch (final HALException e)
        {
            assertEquals(refusal, e.getClass());
        }
    }

    /** PA salvo (2 timeslots) then conventional salvo, on the Gekko standard firmware: the values the instrument receives. */
    @Test
    public void gekkoStandardSendsThePaAndConventionalSalvoes()
    {
        final Firmwares gekko = Firmwares.gekko();
        final ISettingsGeneratorPortable generator = configure(gekko, STANDARD, standard(paSalvo(4, 100), convSalvo()));
        final BufferMapperSupport sent = gekko.sent(STANDARD, 3);

        assertFields(sent, 0, "settings_major_id", 1, "settings_minor_id", 2, "settings_version", 13,
                "size_frame_lossless", generator.getAcquisitionInformation().getFrameFwSize(), "sq_time_slot_number", 3, "rafales_actives_qty", 2,
                "indice_time_slot_max_rafale1", 1, "indice_time_slot_max_rafale2", 2, "c_timer_soft", 20, "bit_sat_en", 4);
        // calibration tables and transducer calibration (real channels 0, 1)
        assertFields(sent, 0, "pa_gain_value_0", 509, "cg_gain_channel_ch1", 150, "cg_gain_channel_ch2", 300);
        // 60 V on the groups of channels 4-7 (group 0) only, 100 V conventional
        assertFields(sent, 0, "hv_pulse_voltage_pa1", 60, "hv_pulse_voltage_pa2", 0, "hv_pulse_voltage_conv", 100);

        // PA timeslots 0 and 1: channels 4-7, laws, reception delays in samples, gains
        for (int ts = 0; ts < 2; ts++)
        {
            assertFields(sent, ts, "pg_activ_ch_lsb", 0xF0, "sum_activ_ch_lsb", 0xF0, "pg_start_pulse_ch6", 40, "st_reception_delay_ch7", 20,
                    "sum_aperture", 3, "sq_prf_value", 100000, "sq_digit_delay", 1000, "sq_digit_depth", 2001, "daca_offset", 200, "fir_e", 0);
            // gates: signal 1 at decimation 1 and 4 from sample 200, peak threshold 50 % of 26000
            assertFields(sent, ts, "gate_number_stream", 2, "w_dec_factor2", 4, "w_start_depth1", 200, "w_width1", 1001, "hg_gate_id1", 2,
                    "hg_gate_start_depth1", 500, "hg_gate_threshold_low1", 13000);
        }
        assertFields(sent, 0, "dg_gain_ajust_value", 1149);
        assertFields(sent, 1, "dg_gain_ajust_value_db", 300);
        // TCG of timeslot 0 in curve 0: 50 samples at 0.2 dB a sample
        assertFields(sent, 0, "dacd_e", 1, "dacd_offset", 15, "dac_tof1", 50);
        assertFields(sent, 1, "dacd_e", 0);

        // conventional timeslot 2: channel 0, averaging 4, FIR set 0 (fixed table), CV1
        assertFields(sent, 2, "pg_conv_activ_ch", 1, "pg_pulse_width_conv1", 80, "sum_mux_pc", 1, "avm_iter_nbr", 3, "fir_e", 1,
                "fir_coeff_set_id", 0);
        assertFields(sent, 0, "fir_set_coeff31", 60);
        assertFields(sent, 2, "fir_mult_coeff", 130, "sq_prf_value", 50000);
    }

    /** The other standard generators, the ATFM ones and the autotest one: what each sends of the same settings. */
    @Test
    public void everyOtherFirmwareSendsItsSettings()
    {
        final Firmwares mantis = Firmwares.mantis();
        configure(mantis, STANDARD, standard(paSalvo(16, 100), convSalvo()));
        BufferMapperSupport sent = mantis.sent(STANDARD, 3);
        assertFields(sent, 0, "pg_mux_ch_lsb", 0xF0000, "sum_activ_ch_lsb", 0xF, "hv_pulse_voltage_pa2", 60, "indice_time_slot_max_rafale2", 2);

        final Firmwares salamander = Firmwares.salamander();
        configure(salamander, STANDARD, standard(paSalvo(64, 100)));
        sent = salamander.sent(STANDARD, 2);
        assertFields(sent, 1, "pg_activ_ch_lsb1", 0xF, "pg_mux_ch_lsb1", 0xF, "sum_activ_ch_lsb", 0xF);
        assertFields(sent, 0, "hv_pulse_voltage_pa1", 30, "hv_pulse_voltage_pa2", 30);

        final Firmwares iguana = Firmwares.iguana();
        configure(iguana, STANDARD, standard(paSalvo(0, 100), convSalvo()));
        sent = iguana.sent(STANDARD, 3);
        assertFields(sent, 0, "pg_pulse_width_pa", 20);
        assertFields(sent, 1, "pa_afe_lna_gain", 1);
        assertFields(sent, 0, "conv_enable_vca", 1, "hv_pulse_voltage_pa2", 30, "conv_gain_value2_200", 200);
        assertFields(sent, 2, "sq_prf_value", 50000);

        for (final Firmwares platform : Arrays.asList(Firmwares.gekko(), salamander))
        {
            final ISettingsGeneratorPortable generator = configure(platform, EnumFirmwareCategory.ATFM, atfm());
            sent = platform.sent(EnumFirmwareCategory.ATFM, 4);
            assertFields(sent, 0, "settings_minor_id", 2, "size_frame_lossless", generator.getAcquisitionInformation().getFrameFwSize(),
                    "sq_time_slot_number", 4, "atfm_water_raw_x", 16);
            assertFields(sent, 3, "sum_activ_ch_lsb", 0xFFFF, "pg_activ_ch_lsb", 8, "daca_offset", 100);
            assertFields(sent, 0, "hv_pulse_voltage_pa2", platform == salamander ? 30 : 60);
        }

        final FullSettingsDataAutotest autotest = new FullSettingsDataAutotest();
        autotest.enableTest(GroupTest.DDR_0);
        autotest.enableTest(GroupTest.HT);
        final ISettingsGeneratorPortable generator = configure(iguana, EnumFirmwareCategory.AUTOTEST, autotest);
        sent = iguana.sent(EnumFirmwareCategory.AUTOTEST, 0);
        assertFields(sent, 0, "at_ddr_0", 1, "at_ddr_1", 0, "at_ht", 1,
                "size_frame_lossless", generator.getAcquisitionInformation().getFrameFwSize());
        assertTrue(sent.getSignedParam("size_fw_packet_autotest", 0) > 0);
    }

    /** Frame too large, PRF above its maximum, pulse width out of range, Iguana pulser intensity too high. */
    @Test
    public void invalidSettingsAreRefused()
    {
        final ISettingsGeneratorPortable gekko = Firmwares.gekko().support(STANDARD).getSettingsGenerator();
        final Salvo huge = paSalvo(0, 100);
        for (int ts = 2; ts < 250; ts++)
        {
            huge.timeslots.add(((Timeslot) huge.timeslots.get(1)).cloneSettings());
            ((Gate) huge.gates.get(0)).setDelay(ts, 10);
            ((Gate) huge.gates.get(0)).setDepth(ts, 600);
            ((Gate) huge.gates.get(1)).setDelay(ts, 15);
            ((Gate) huge.gates.get(1)).setDepth(ts, 5);
        }
        huge.samplingDepth = 600;
        huge.prf = 0.00001;
        assertRefused(HALTooManyData.class, gekko, standard(huge));
        final Salvo fast = paSalvo(0, 100);
        fast.prf = 0.02;
        assertRefused(HALInvalidPRFException.class, gekko, standard(fast));
        assertRefused(HALInvalidValueRangeException.class, gekko, standard(paSalvo(0, 600)));
        gekko.checkFullSettingConfiguration(standard(paSalvo(0, 100), convSalvo()));

        final Salvo strong = convSalvo();
        strong.transducerEmission = emission(false, 1000, 1000, 0);
        strong.transducerReception = reception(false, EAverageMode.DISABLED, 0);
        strong.prf = 0.02;
        assertRefused(HALHwSecurityException.class, Firmwares.iguana().support(STANDARD).getSettingsGenerator(), standard(strong));
    }

    /** An analog gain below its minimum is refused, PA and conventional each with its own range. */
    @Test
    public void analogGainBelowItsMinimumIsRefused()
    {
        final ISettingsGeneratorPortable gekko = Firmwares.gekko().support(STANDARD).getSettingsGenerator();
        for (final Salvo salvo : Arrays.asList(paSalvo(0, 100), convSalvo()))
        {
            salvo.analogicGainOnElementaryChannel = -6;
            try
            {
                gekko.checkFullSettingConfiguration(standard(salvo));
                fail("accepted");
            }
            catch (final HALInvalidValueRangeException expected)
            {
                assertEquals("Analog gain = -6.0 is out of range [0.0, " + (salvo.transducerReception.isPhasedArray() ? 40 : 60) + ".0]", expected.getMessage());
            }
        }
    }

    /** A new PRF for the second salvo rewrites its timeslots only, and the current settings follow. */
    @Test
    public void partialPrfRewritesItsSalvoOnly()
    {
        final Firmwares salamander = Firmwares.salamander();
        final ISettingsGeneratorPortable generator = configure(salamander, STANDARD, standard(paSalvo(0, 100), convSalvo()));
        generator.configurePartial(Collections.singletonList(Firmwares.stub(IPartialSettingsPRF.class, "getSalvoIdx", 1, "getPRF", 0.004)));
        generator.updateSettings((short) 1, (short) 3);
        final BufferMapperSupport sent = salamander.sent(STANDARD, 3);
        assertFields(sent, 1, "sq_prf_value", 100000);
        assertFields(sent, 2, "sq_prf_value", 25000);
        assertEquals(0.004, ((IFullSettingsDataGeneric) generator.getCurrentSettings()).getSalvoes().get(1).getPRF(), 0);
        assertFields(sent, 0, "settings_minor_id", 3);
    }

    /**
     * ATFM with its 20 emissions on logical channels 4-23 (real 0-19) and 16 receptions: one timeslot
     * an emission, gains included, in configure and in the partial PRF and UT updates.
     */
    @Test
    public void atfmTimeslotsFollowTheEmissionChannels()
    {
        final Firmwares gekko = Firmwares.gekko();
        final TransducerEmission emission = emission(true, 60, 100);
        for (int i = 0; i < 20; i++)
            emission.channelsMapping.put(4 + i, i);
        final ISettingsGeneratorPortable generator = configure(gekko, EnumFirmwareCategory.ATFM, atfm(emission));
        final BufferMapperSupport sent = gekko.sent(EnumFirmwareCategory.ATFM, 20);
        assertFields(sent, 0, "daca_offset", 100);
        assertFields(sent, 19, "pg_activ_ch_lsb", 1 << 19, "daca_offset", 100, "sq_prf_value", 100000);

        generator.configurePartial(Collections.singletonList(Firmwares.stub(IPartialSettingsPRF.class, "getPRF", 0.002)));
        generator.updateSettings((short) 1, (short) 3);
        assertFields(gekko.sent(EnumFirmwareCategory.ATFM, 20), 19, "sq_prf_value", 50000);

        emission.pulseWidth = 200;
        generator.configurePartial(Collections.singletonList(Firmwares.stub(IPartialSettingsUT.class, "getPRF", 0.004,
                "getTransducerEmission", emission, "getTransducerReception", atfm().getTransducerReception())));
        generator.updateSettings((short) 1, (short) 4);
        assertFields(gekko.sent(EnumFirmwareCategory.ATFM, 20), 19, "sq_prf_value", 25000, "pg_pulse_width_pa", 80);
    }

    /** A negative TCG gain offset is written as its nearest 0.1 dB step: -2.83 dB as -28. */
    @Test
    public void negativeTcgGainOffsetGoesToItsNearestStep()
    {
        final Firmwares gekko = Firmwares.gekko();
        final Salvo salvo = paSalvo(4, 100);
        final Timeslot timeslot = (Timeslot) salvo.timeslots.get(0);
        timeslot.tcgCurve = Firmwares.stub(ITCGCurve.class, "getPoints", timeslot.tcgCurve.getPoints(), "getGainOffset", -2.83, "isSynchronized", true);
        configure(gekko, STANDARD, standard(salvo));
        assertFields(gekko.sent(STANDARD, 2), 0, "dacd_offset", -28);
    }

    /** The PA-only pulse voltage helpers write the PA tension of settings that also hold a conventional salvo. */
    @Test
    public void paOnlyPulseVoltageLeavesTheConventionalSalvoOut()
    {
        final FullSettingsDataGeneric data = standard(paSalvo(0, 100), convSalvo());
        final java.util.Map<Object, Object> written = new java.util.TreeMap<>();
        final IChunkDigitizationPASetter setter = Firmwares.stub(IChunkDigitizationPASetter.class, "set_staticParam_hv_pulse_voltage_pa",
                (Function<Object[], Object>) a -> written.put(a[0], a[1]));
        final ISettingsAjuster unchanged = Firmwares.stub(ISettingsAjuster.class, "linearizePaHT", (Function<Object[], Object>) a -> a[1]);
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, unchanged);
        assertEquals("{0=60}", written.toString());
        MantisFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, unchanged);
        assertEquals("{0=60, 1=60}", written.toString());
        IguanaFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data, unchanged,
                Firmwares.stub(IPlatformProperties.class, "getConvHTModuleCount", 1));
        assertEquals("{0=30, 1=30}", written.toString());
    }

    /** Each update sends the whole buffer with the new settings id. */
    @Test
    public void updateSettingsSendsTheBufferWithItsId()
    {
        final Firmwares gekko = Firmwares.gekko();
        final ISettingsGeneratorPortable generator = configure(gekko, STANDARD, standard(paSalvo(0, 100)));
        final java.nio.ByteBuffer first = gekko.sentSettings;
        generator.updateSettings((short) 7, (short) 9);
        assertEquals(7 | 9 << 16, gekko.sentSettings.getInt(0));
        assertEquals(generator.getAcquisitionInformation().getFrameFwSize(), gekko.sentSettings.getInt(8));
        first.putInt(0, gekko.sentSettings.getInt(0));
        assertEquals(first, gekko.sentSettings);
    }

    /** The five HAL_settings files, with id 0/0; the lite texts leave the FIR sets and TCG curves out. */
    @Test
    public void exportWritesTheSettingsFiles() throws Exception
    {
        final Firmwares gekko = Firmwares.gekko();
        final ISettingsGeneratorPortable generator = configure(gekko, STANDARD, standard(paSalvo(0, 100), convSalvo()));
        final File folder = this.tmp.newFolder();
        generator.exportSettings(folder);
        final byte[] bin = Files.readAllBytes(new File(folder, "HAL_settings.bin").toPath());
        assertEquals(gekko.sentSettings.capacity(), bin.length);
        assertEquals(0, bin[0] | bin[2]);
        final String txt = new String(Files.readAllBytes(new File(folder, "HAL_settings.txt").toPath()), "UTF-8");
        final String lite = new String(Files.readAllBytes(new File(folder, "HAL_settings_lite.txt").toPath()), "UTF-8");
        final String old = new String(Files.readAllBytes(new File(folder, "HAL_settings_old.txt").toPath()), "UTF-8");
        assertTrue(txt.contains("fir_set_coeff31") && txt.contains("sq_prf_value"));
        assertTrue(lite.contains("sq_prf_value"));
        assertFalse(lite.contains("fir_set_coeff31") || lite.contains("dac_tof1"));
        assertTrue(old.contains("sq_prf_value"));
        assertTrue(new File(folder, "HAL_settings_oldLite.txt").length() < old.length());
        try
        {
            generator.exportSettings(new File(folder, "missing"));
            fail("exported to a missing folder");
        }
        catch (final HALException expected)
        {
            assertTrue(expected.getMessage().contains("HAL_settings.bin"));
        }
    }

    /**
     * The default calibration fits every generator's settings; once a reloaded mapping narrows
     * the PA pulse voltage, the check fails.
     */
    @Test
    public void calibrationIsCheckedAgainstTheGeneratorSettings() throws Exception
    {
        for (final Firmwares platform : Arrays.asList(Firmwares.gekko(), Firmwares.mantis(), Firmwares.salamander(), Firmwares.iguana()))
        {
            platform.calibration.checkCalibration(platform.support(STANDARD).getSettingsGenerator());
        }
        final Firmwares gekko = Firmwares.gekko();
        final File source = gekko.fwRoot(STANDARD);
        final File fwRoot = this.tmp.newFolder();
        for (final File file : source.listFiles())
            Files.copy(file.toPath(), new File(fwRoot, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        final ISettingsGeneratorPortable generator = new fr.m2m.hal.platform.portable.gekko.fw.standard.GekkoFirmwareStandardSupport(fwRoot,
                gekko.ajuster(), gekko.dataProvider, (fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties) gekko.properties, false,
                new fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager(gekko.calibration), gekko.fir).getSettingsGenerator();
        gekko.calibration.checkCalibration(generator);
        final File settings = new File(fwRoot, "settings.csv");
        Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath()), "UTF-8")
                .replaceAll("(hv_pulse_voltage_pa1;\\d+;0;)9", "$16").getBytes("UTF-8"));
        generator.updateSettingsMapping();
        assertEquals(63, generator.getSettingMaxValue("hv_pulse_voltage_pa1"), 0);
        try
        {
            gekko.calibration.checkCalibration(generator);
            fail("a 6-bit PA pulse voltage cannot hold 150 V");
        }
        catch (final HALInternalException expected)
        {
            assertTrue(expected.getMessage().contains("#12"));
        }
    }

    /** The command line helper writes the autotest settings of the CSV defaults (every test enabled). */
    @Test
    public void autotestHelperWritesTheSettingsFile() throws Exception
    {
        final File fwRoot = Firmwares.iguana().fwRoot(EnumFirmwareCategory.AUTOTEST);
        final File out = new File(this.tmp.getRoot(), "autotest.bin");
        System.setProperty("SETTINGS_CSV", new File(fwRoot, "settings.csv").getPath());
        System.setProperty("GROUPS_CSV", new File(fwRoot, "groups.csv").getPath());
        System.setProperty("TIMESLOT_COUNT", "0");
        System.setProperty("ADJUST_TEST_SIZE", "true");
        System.setProperty("SETTINGS_BIN_OUT", out.getPath());
        IguanaFwAutotestSettingsHelper.main(new String[0]);
        final java.nio.ByteBuffer bin = java.nio.ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(java.nio.ByteOrder.nativeOrder());
        final FullSettingsDataAutotest all = new FullSettingsDataAutotest();
        for (final GroupTest group : GroupTest.values())
            all.enableTest(group);
        final fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame.IguanaFwAutotestFrameSizeV13 size =
                new fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame.IguanaFwAutotestFrameSizeV13();
        assertEquals(13, bin.getShort(4));
        assertEquals(size.getFrameSize(all), bin.getInt(8));
        assertEquals(size.getFrameFooterAddress(all), bin.getInt(28));
    }

    /** TFM salvo of 3 timeslots on 4 channels, the first emitting on 2 channels; grid g (channel g) at 1 + g µs everywhere. */
    static SalvoTFM tfmSalvo(final int tofY, final int pixelY)
    {
        final SalvoTFM s = new SalvoTFM();
        s.transducerEmission = emission(true, 60, 100, 0, 1, 2, 3);
        s.transducerReception = reception(true, EAverageMode.DISABLED, 0, 1, 2, 3);
        s.prf = 0.001;
        s.samplingDepth = 20;
        s.tofXCount = 4;
        s.tofYCount = tofY;
        s.pixelXCount = 25;
        s.pixelYCount = pixelY;
        s.enabled = s.pixelDataEnabled = s.tofERIdentical = true;
        s.analogicGainOnElementaryChannel = 10;
        s.firstNumericGainOnSum = 6;
        s.timesOfFlight = java.nio.ByteBuffer.allocate(8 * 4 * 4 * tofY).order(java.nio.ByteOrder.nativeOrder());
        for (int i = 0; i < 4 * 4 * tofY; i++)
            s.timesOfFlight.putDouble(1 + i / (4 * tofY));
        for (int ts = 0; ts < 3; ts++)
        {
            final TimeslotTFM t = new TimeslotTFM();
            t.emissionDelays.put(ts + 1, 0.0);
            for (int c = 0; c < 4; c++)
            {
                t.receptionDelays.put(c, 0.0);
                t.receptionTofGridIndexes.put(c, c);
            }
            s.timeslots.add(t);
        }
        ((TimeslotTFM) s.timeslots.get(0)).emissionDelays.put(0, 0.0);
        return s;
    }

    /** Every TFM firmware: one emission a timeslot, channels, image, scale factor, and the TOF block sent with the settings. */
    @Test
    public void tfmFirmwaresSendTheirSalvoAndTimesOfFlight()
    {
        for (final Firmwares platform : Arrays.asList(Firmwares.gekko(), Firmwares.mantis(), Firmwares.salamander(), Firmwares.iguana()))
        {
            final boolean iguana = platform.name.equals("Iguana");
            final FullSettingsDataGeneric data = standard(new Salvo[0]);
            data.salvoes.add(iguana ? tfmSalvo(8, 57) : tfmSalvo(5, 33));
            final IFirmwareGenericSupport support = platform.support(EnumFirmwareCategory.TFM);
            final ISettingsGeneratorPortable generator = support.getSettingsGenerator();
            generator.configure(data);
            generator.updateSettings((short) 1, (short) 2);
            final BufferMapperSupport sent = platform.sent(EnumFirmwareCategory.TFM, 4);
            final double scale = support.getFwTools().asFwTFMTools().computeTFMDigitalGains(10, 6, 0, false, false).getScaleAdjustdB();
            final IGekkoFwTFMProperties fw = (IGekkoFwTFMProperties) support.getFwProperties();
            assertFields(sent, 0, "sq_time_slot_number", 4, "size_frame_lossless", generator.getAcquisitionInformation().getFrameFwSize(),
                    "tfm_img_qty", 1, "tfm_data_scale_factor", (int) (fw.getTFMDataScaleFactor0dBValue() * Math.pow(10, scale / 20) + 0.5));
            for (int ts = 0; ts < 4; ts++)
                assertFields(sent, ts, "pg_activ_ch_lsb", 1 << ts, "ftp_tx_activ_ch_lsb", 1 << ts, "ftp_rx_activ_ch_lsb", 0xF,
                        "sq_tfm_seq_tsn", 3, "fb_lossless_tfm_select", 1, "pixel_qty_x_a2", 25,
                        "offset_ftp_tofr_tab", iguana ? sent.getBuffer().capacity() : 0, "offset_ftp_tofe_tab", iguana ? sent.getBuffer().capacity() : 0);
            // one grid of TFMTofFwCountMax samples a PA channel
            final int grid = fw.getTFMTofFwCountMax();
            assertEquals(platform.properties.getCountOfPAChannelMax() * grid * 2, platform.sentTof.capacity());
            assertEquals(300, platform.sentTof.getShort(2 * 2 * grid));
            assertEquals(400, platform.sentTof.getShort(2 * 3 * grid + 4));
        }
    }
}
