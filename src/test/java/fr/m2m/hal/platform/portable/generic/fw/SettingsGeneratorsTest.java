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
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.IguanaFwAutotestSettingsHelper;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.EGateThresholdType;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
        ((Timeslot) s.timeslots.get(0)).tcgCurve = new ITCGCurve()
        {
            @Override
            public List<ITCGPoint> getPoints()
            {
                return Arrays.asList(point(0, 0), point(0.5, 10));
            }

            @Override
            public double getGainOffset()
            {
                return 1.5;
            }

            @Override
            public boolean isSynchronized()
            {
                return true;
            }
        };
        s.gates.add(signal);
        s.gates.add(peak);
        return s;
    }

    static ITCGPoint point(final double time, final double gain)
    {
        return new ITCGPoint()
        {
            @Override
            public double getTime()
            {
                return time;
            }

            @Override
            public double getGain()
            {
                return gain;
            }
        };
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
        return new ITransducerCalibration()
        {
            @Override
            public boolean isPhasedArray()
            {
                return true;
            }

            @Override
            public Set<Integer> getActiveChannels()
            {
                return new TreeSet<>(Arrays.asList(0, 1));
            }

            @Override
            public int getChannelMapping(final int channel)
            {
                return realChannel + channel;
            }

            @Override
            public double getBalancingGain(final int channel)
            {
                return 1.5 * (channel + 1);
            }
        };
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
        final ITransducerEmission emission = emission(true, 60, 100, 0, 1, 2, 3);
        final ITransducerReception reception = reception(true, EAverageMode.DISABLED, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        final ITrigger trigger = trigger();
        return new IFullSettingsDataATFM()
        {
            public ITransducerEmission getTransducerEmission() { return emission; }
            public ITransducerReception getTransducerReception() { return reception; }
            public ITransducerCalibration getTransducerCalibration() { return calibration(0); }
            public ITrigger getTrigger() { return trigger; }
            public fr.m2m.hal.settings.data.interfaces.ICoder getCoder() { return input -> null; }
            public ICoderSimu getCoderSimu() { return null; }
            public double getPRF() { return 0.001; }
            public double getSamplingDelay() { return 2; }
            public double getSamplingDepth() { return 10; }
            public double getAnalogicGainOnElementaryChannel() { return 10; }
            public double getFirstNumericGainOnSum() { return 6; }
            public double getSecondNumericGainOnSum() { return 0; }
            public double getNumericGainOnSumOfProfil() { return 0; }
        };
    }

    static IPartialSettingsPRF prf(final int salvoIdx, final double prf)
    {
        return new IPartialSettingsPRF()
        {
            @Override
            public int getSalvoIdx()
            {
                return salvoIdx;
            }

            @Override
            public double getPRF()
            {
                return prf;
            }
        };
    }

    private static ISettingsGeneratorPortable configure(final Firmwares platform, final EnumFirmwareCategory category, final IFullSettingsData data)
    {
        final ISettingsGeneratorPortable generator = platform.support(category).getSettingsGenerator();
        generator.configure(data);
        generator.updateSettings((short) 1, (short) 2);
        return generator;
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

        assertEquals(1, sent.getUnsignedParam("settings_major_id", 0));
        assertEquals(2, sent.getUnsignedParam("settings_minor_id", 0));
        assertEquals(13, sent.getUnsignedParam("settings_version", 0));
        assertEquals(generator.getAcquisitionInformation().getFrameFwSize(), sent.getSignedParam("size_frame_lossless", 0));
        assertEquals(3, sent.getSignedParam("sq_time_slot_number", 0));
        assertEquals(2, sent.getSignedParam("rafales_actives_qty", 0));
        assertEquals(1, sent.getSignedParam("indice_time_slot_max_rafale1", 0));
        assertEquals(2, sent.getSignedParam("indice_time_slot_max_rafale2", 0));
        assertEquals(20, sent.getSignedParam("c_timer_soft", 0));
        assertEquals(4, sent.getUnsignedParam("bit_sat_en", 0));
        // calibration tables and transducer calibration (real channels 0, 1)
        assertEquals(509, sent.getSignedParam("pa_gain_value_0", 0));
        assertEquals(150, sent.getSignedParam("cg_gain_channel_ch1", 0));
        assertEquals(300, sent.getSignedParam("cg_gain_channel_ch2", 0));
        // 60 V on the groups of channels 4-7 (group 0) only, 100 V conventional
        assertEquals(60, sent.getUnsignedParam("hv_pulse_voltage_pa1", 0));
        assertEquals(0, sent.getUnsignedParam("hv_pulse_voltage_pa2", 0));
        assertEquals(100, sent.getUnsignedParam("hv_pulse_voltage_conv", 0));

        // PA timeslots 0 and 1: channels 4-7, laws, reception delays in samples, gains
        for (int ts = 0; ts < 2; ts++)
        {
            assertEquals(0xF0, sent.getSignedParam("pg_activ_ch_lsb", ts));
            assertEquals(0xF0, sent.getSignedParam("sum_activ_ch_lsb", ts));
            assertEquals(40, sent.getSignedParam("pg_start_pulse_ch6", ts));
            assertEquals(20, sent.getUnsignedParam("st_reception_delay_ch7", ts));
            assertEquals(3, sent.getSignedParam("sum_aperture", ts));
            assertEquals(100000, sent.getSignedParam("sq_prf_value", ts));
            assertEquals(1000, sent.getSignedParam("sq_digit_delay", ts));
            assertEquals(2001, sent.getSignedParam("sq_digit_depth", ts));
            assertEquals(200, sent.getSignedParam("daca_offset", ts));
            assertEquals(0, sent.getSignedParam("fir_e", ts));
            // gates: signal 1 at decimation 1 and 4 from sample 200, peak threshold 50 % of 26000
            assertEquals(2, sent.getSignedParam("gate_number_stream", ts));
            assertEquals(4, sent.getSignedParam("w_dec_factor2", ts));
            assertEquals(200, sent.getSignedParam("w_start_depth1", ts));
            assertEquals(1001, sent.getSignedParam("w_width1", ts));
            assertEquals(2, sent.getSignedParam("hg_gate_id1", ts));
            assertEquals(500, sent.getSignedParam("hg_gate_start_depth1", ts));
            assertEquals(13000, sent.getSignedParam("hg_gate_threshold_low1", ts));
        }
        assertEquals(1149, sent.getSignedParam("dg_gain_ajust_value", 0));
        assertEquals(300, sent.getSignedParam("dg_gain_ajust_value_db", 1));
        // TCG of timeslot 0 in curve 0: 50 samples at 0.2 dB a sample
        assertEquals(1, sent.getSignedParam("dacd_e", 0));
        assertEquals(15, sent.getSignedParam("dacd_offset", 0));
        assertEquals(50, sent.getSignedParam("dac_tof1", 0));
        assertEquals(0, sent.getSignedParam("dacd_e", 1));

        // conventional timeslot 2: channel 0, averaging 4, FIR set 0 (fixed table), CV1
        assertEquals(1, sent.getUnsignedParam("pg_conv_activ_ch", 2));
        assertEquals(80, sent.getSignedParam("pg_pulse_width_conv1", 2));
        assertEquals(1, sent.getSignedParam("sum_mux_pc", 2));
        assertEquals(3, sent.getSignedParam("avm_iter_nbr", 2));
        assertEquals(1, sent.getSignedParam("fir_e", 2));
        assertEquals(0, sent.getSignedParam("fir_coeff_set_id", 2));
        assertEquals(60, sent.getSignedParam("fir_set_coeff31", 0));
        assertEquals(130, sent.getSignedParam("fir_mult_coeff", 2));
        assertEquals(50000, sent.getSignedParam("sq_prf_value", 2));
    }

    /** The other standard generators, the ATFM ones and the autotest one: what each sends of the same settings. */
    @Test
    public void everyOtherFirmwareSendsItsSettings()
    {
        final Firmwares mantis = Firmwares.mantis();
        configure(mantis, STANDARD, standard(paSalvo(16, 100), convSalvo()));
        BufferMapperSupport sent = mantis.sent(STANDARD, 3);
        assertEquals(0xF0000, sent.getSignedParam("pg_mux_ch_lsb", 0));
        assertEquals(0xF, sent.getSignedParam("sum_activ_ch_lsb", 0));
        assertEquals(60, sent.getUnsignedParam("hv_pulse_voltage_pa2", 0));
        assertEquals(2, sent.getSignedParam("indice_time_slot_max_rafale2", 0));

        final Firmwares salamander = Firmwares.salamander();
        configure(salamander, STANDARD, standard(paSalvo(64, 100)));
        sent = salamander.sent(STANDARD, 2);
        assertEquals(0xF, sent.getSignedParam("pg_activ_ch_lsb1", 1));
        assertEquals(0xF, sent.getSignedParam("pg_mux_ch_lsb1", 1));
        assertEquals(0xF, sent.getSignedParam("sum_activ_ch_lsb", 1));
        assertEquals(30, sent.getUnsignedParam("hv_pulse_voltage_pa1", 0));
        assertEquals(30, sent.getUnsignedParam("hv_pulse_voltage_pa2", 0));

        final Firmwares iguana = Firmwares.iguana();
        configure(iguana, STANDARD, standard(paSalvo(0, 100), convSalvo()));
        sent = iguana.sent(STANDARD, 3);
        assertEquals(20, sent.getSignedParam("pg_pulse_width_pa", 0));
        assertEquals(1, sent.getSignedParam("pa_afe_lna_gain", 1));
        assertEquals(1, sent.getSignedParam("conv_enable_vca", 0));
        assertEquals(30, sent.getUnsignedParam("hv_pulse_voltage_pa2", 0));
        assertEquals(200, sent.getSignedParam("conv_gain_value2_200", 0));
        assertEquals(50000, sent.getSignedParam("sq_prf_value", 2));

        for (final Firmwares platform : Arrays.asList(Firmwares.gekko(), salamander))
        {
            final ISettingsGeneratorPortable generator = configure(platform, EnumFirmwareCategory.ATFM, atfm());
            sent = platform.sent(EnumFirmwareCategory.ATFM, 4);
            assertEquals(2, sent.getUnsignedParam("settings_minor_id", 0));
            assertEquals(generator.getAcquisitionInformation().getFrameFwSize(), sent.getSignedParam("size_frame_lossless", 0));
            assertEquals(4, sent.getSignedParam("sq_time_slot_number", 0));
            assertEquals(16, sent.getSignedParam("atfm_water_raw_x", 0));
            assertEquals(0xFFFF, sent.getSignedParam("sum_activ_ch_lsb", 3));
            assertEquals(8, sent.getSignedParam("pg_activ_ch_lsb", 3));
            assertEquals(100, sent.getSignedParam("daca_offset", 3));
            assertEquals(platform == salamander ? 30 : 60, sent.getUnsignedParam("hv_pulse_voltage_pa2", 0));
        }

        final FullSettingsDataAutotest autotest = new FullSettingsDataAutotest();
        autotest.enableTest(GroupTest.DDR_0);
        autotest.enableTest(GroupTest.HT);
        final ISettingsGeneratorPortable generator = configure(iguana, EnumFirmwareCategory.AUTOTEST, autotest);
        sent = iguana.sent(EnumFirmwareCategory.AUTOTEST, 0);
        assertEquals(1, sent.getUnsignedParam("at_ddr_0", 0));
        assertEquals(0, sent.getUnsignedParam("at_ddr_1", 0));
        assertEquals(1, sent.getUnsignedParam("at_ht", 0));
        assertEquals(generator.getAcquisitionInformation().getFrameFwSize(), sent.getSignedParam("size_frame_lossless", 0));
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

    /** A new PRF for the second salvo rewrites its timeslots only, and the current settings follow. */
    @Test
    public void partialPrfRewritesItsSalvoOnly()
    {
        final Firmwares salamander = Firmwares.salamander();
        final ISettingsGeneratorPortable generator = configure(salamander, STANDARD, standard(paSalvo(0, 100), convSalvo()));
        generator.configurePartial(Collections.singletonList(prf(1, 0.004)));
        generator.updateSettings((short) 1, (short) 3);
        final BufferMapperSupport sent = salamander.sent(STANDARD, 3);
        assertEquals(100000, sent.getSignedParam("sq_prf_value", 1));
        assertEquals(25000, sent.getSignedParam("sq_prf_value", 2));
        assertEquals(0.004, ((IFullSettingsDataGeneric) generator.getCurrentSettings()).getSalvoes().get(1).getPRF(), 0);
        assertEquals(3, sent.getUnsignedParam("settings_minor_id", 0));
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
}
