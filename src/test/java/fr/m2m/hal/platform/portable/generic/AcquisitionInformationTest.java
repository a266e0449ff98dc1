/*
 * Computes acquisition information offline with each platform's generator, loaded from firmware
 * property files in that platform's folder. It checks firmware and software frame sizes, per-salvo
 * shot counts, maximum PRF and durations, trigger totals and pulser intensities. Settings come
 * from local builders: a phased-array salvo and a conventional salvo shared by the standard and
 * TFM tests, a TFM salvo, and a standalone ATFM settings object. The expected numbers are derived
 * in the comments beside each assertion. The last test checks that a generator built on a folder
 * without its estimator configuration throws with a fixed message.
 */
package fr.m2m.hal.platform.portable.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.properties.GekkoFwATFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.properties.GekkoFwStandardProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.frame.GekkoGenericFwTFMFrameSizeV13;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.fw.standard.properties.IguanaFwStandardProperties;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IguanaFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.properties.MantisFwStandardProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamanderProperties;
import fr.m2m.hal.platform.portable.salamander.fw.standard.properties.SalamanderFwStandardProperties;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.implementations.FIRDefault;
import fr.m2m.hal.settings.data.implementations.Gate;
import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.Trigger;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.ESignalType;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

import java.io.File;

import org.junit.Test;

/**
 * Acquisition information computed offline, by the generators each Platform*.getAcquisitionInformation
 * builds, from the firmware folders of hal/ (durations from the HALPPEstimator stand-in and the
 * folder's HALPPConfig.ini: shot = water + material + pulse + overhead + samples x filter ns +
 * output samples x output ns).
 */
public class AcquisitionInformationTest
{
    /**
     * Tolerance for every floating-point comparison.
     */
    private static final double EPS = 1e-6;

    /**
     * Loads both property files from platformRoot/dir into the given object and returns it, so the
     * call can sit inline in a constructor argument.
     */
    private static <P extends IHALFirmwareProperties> P fw(final P properties, final File platformRoot, final String dir)
    {
        final File fwRoot = new File(platformRoot, dir);
        properties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return properties;
    }

    /** The platform tools as the supports create them (no FIR on this path). */
    private static IPlatformTools standardTools(final IPlatformProperties p)
    {
        return new GekkoGenericFwStandardPlatformTools(false, p.getCountOfPAChannelMax(), p.getCountOfPAChannelReceptionMax(),
                p.getCountOfPAChannelEmissionMax(), null);
    }

    /**
     * Tension is fixed at 50 and each channel maps to itself; the expected figures count pulse
     * width 100 as 0.1 µs.
     */
    private static TransducerEmission emission(final boolean pa, final double pulseWidth, final int... channels)
    {
        final TransducerEmission e = new TransducerEmission();
        e.isPhasedArray = pa;
        e.pulseWidth = pulseWidth;
        e.pulseTension = 50;
        for (final int c : channels)
            e.channelsMapping.put(c, c);
        return e;
    }

    private static TransducerReception reception(final EAverageMode average, final int... channels)
    {
        final TransducerReception r = new TransducerReception();
        // The expected figures read this as 100 samples per µs: a depth of 20 gives 2000 samples.
        r.samplingFrequency = 100;
        r.averageMode = average;
        for (final int c : channels)
            r.channelsMapping.put(c, c);
        return r;
    }

    /**
     * Each decimation given enables one signal output; the same depth is set on every timeslot.
     */
    private static Gate gate(final int timeslots, final double length, final boolean peak, final Integer... decimations)
    {
        final Gate g = new Gate();
        g.isPeakEnabled = peak;
        for (final Integer d : decimations)
            g.signalEnabled.add(d);
        for (int ts = 0; ts < timeslots; ts++)
            g.setDepth(ts, length);
        return g;
    }

    /**
     * PA salvo, 3 timeslots on 4 channels, 1 kHz, delay 10, depth 20, RF; gates: signal decimated by
     * 1 and 4 over 10 µs, peak over 5 µs.
     */
    private static Salvo paSalvo()
    {
        final Salvo s = new Salvo();
        s.transducerEmission = emission(true, 100, 0, 1, 2, 3);
        s.transducerReception = reception(EAverageMode.DISABLED, 0, 1, 2, 3);
        // 0.001 gives a 1000 µs shot period, hence the current duration of 3 x 1000.
        s.prf = 0.001;
        s.samplingDelay = 10;
        s.samplingDepth = 20;
        s.signalType = ESignalType.RF;
        s.fir = new FIRDefault();
        // Every timeslot gets zero emission delay on all four channels.
        for (int ts = 0; ts < 3; ts++)
        {
            final Timeslot t = new Timeslot();
            for (int c = 0; c < 4; c++)
                t.emissionDelays.put(c, 0.0);
            s.timeslots.add(t);
        }
        // Over 10 µs the signal gives 1001 samples at decimation 1 and 250 at decimation 4, the
        // sizes used in the frame-size sum.
        s.gates.add(gate(3, 10, false, 1, 4));
        s.gates.add(gate(3, 5, true));
        return s;
    }

    /** Conventional salvo, 2 timeslots, 2 kHz, averaging 4, delay 5, depth 10, envelope, signal decimated by 2 over 8 µs. */
    private static Salvo convSalvo()
    {
        final Salvo s = new Salvo();
        s.transducerEmission = emission(false, 200, 0);
        s.transducerReception = reception(EAverageMode.AVERAGE_4, 0);
        s.prf = 0.002;
        s.samplingDelay = 5;
        s.samplingDepth = 10;
        s.signalType = ESignalType.ENVELOPE;
        s.fir = new FIRDefault();
        for (int ts = 0; ts < 2; ts++)
        {
            final Timeslot t = new Timeslot();
            t.emissionDelays.put(0, 0.0);
            s.timeslots.add(t);
        }
        // Eight µs at decimation 2 gives the 400 samples of the conventional shot block.
        s.gates.add(gate(2, 8, false, 2));
        return s;
    }

    private static Trigger trigger(final ETriggerType type)
    {
        final Trigger t = new Trigger();
        t.type = type;
        // Coder step 2 is the numerator of the mechanical speed checks: 2 / 7000 µs.
        t.coderStep = 2;
        return t;
    }

    /**
     * Salvo order sets the index checked through getSalvoAcquisitonInformation.
     */
    private static FullSettingsDataGeneric settings(final ISalvoBase first, final ISalvoBase second)
    {
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        data.salvoes.add(first);
        data.salvoes.add(second);
        data.trigger = trigger(ETriggerType.CODER_INPUT_1);
        return data;
    }

    private static void assertSalvo(final ISalvoAcquisitionInformation salvo, final boolean pa, final int shots, final double prfMax,
            final double durationAtMax, final double duration)
    {
        assertEquals(pa, salvo.isPhasedArray());
        assertEquals(shots, salvo.getShotCount());
        assertEquals(prfMax, salvo.getPRFShotMax(), EPS);
        assertEquals(durationAtMax, salvo.getDurationAtMaxFreq(), EPS);
        assertEquals(duration, salvo.getCurrentDuration(), EPS);
    }

    @Test
    public void standardOfGen1Platforms()
    {
        final IPlatformProperties[] platforms = {
                PlatformPropertiesTest.load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO),
                PlatformPropertiesTest.load(new PlatformMantisProperties(false, EnumMuxUS.MUX_16x64), PlatformPropertiesTest.MANTIS),
                PlatformPropertiesTest.load(new PlatformSalamanderProperties(EnumMuxUS.MUX_32x128, false), PlatformPropertiesTest.SALAMANDER) };
        // Indexed like platforms, so roots[i] always matches platforms[i].
        final File[] roots = { PlatformPropertiesTest.GEKKO, PlatformPropertiesTest.MANTIS, PlatformPropertiesTest.SALAMANDER };
        for (int i = 0; i < 3; i++)
        {
            final File fwRoot = new File(roots[i], "FwStandard");
            final IPlatformTools tools = standardTools(platforms[i]);
            final IAcquisitionInformationEx info;
            // Only the generator class and property type differ per platform; all three get the
            // same coder-triggered settings and must give the same frame size.
            if (i == 0)
                info = new GekkoNormalFwStandardAcquisitionInformationGenerator(platforms[i], fwRoot, fw(new GekkoFwStandardProperties(), roots[i], "FwStandard"), tools)
                        .getAcquisitionInformation(settings(paSalvo(), convSalvo()));
            else if (i == 1)
                info = new MantisFwStandardAcquisitionInformationGenerator(platforms[i], fwRoot, fw(new MantisFwStandardProperties(), roots[i], "FwStandard"), tools)
                        .getAcquisitionInformation(settings(paSalvo(), convSalvo()));
            else
                info = new SalamanderFwStandardAcquisitionInformationGenerator(platforms[i], fwRoot, fw(new SalamanderFwStandardProperties(), roots[i], "FwStandard"), tools)
                        .getAcquisitionInformation(settings(paSalvo(), convSalvo()));

            // 22 + 3 x (24 + (16 + 2 x 1001) + (16 + 2 x 250) + 16 + 2) + 2 x (24 + 16 + 2 x 400 + 2) = 9434 after the
            // 88-byte header, then a 6-byte footer: 9528.
            assertEquals(9528, info.getFrameFwSize());
            // Software and firmware frames have the same size here.
            assertEquals(9528, info.getFrameSwSize());
            assertEquals(2, info.getSalvoCount());
            // PA shot: 10 + 20 + 0.1 + 12 + 2000 x (2 + 2 FIR) ns + (2000 + 500) x 4 ns = 60.1 µs; PRF max within
            // the platform's (10 kHz on Mantis).
            assertSalvo(info.getSalvoAcquisitonInformation(0), true, 3, Math.min(1e6 / 60.1, platforms[i].getPrfMax()), 3 * 60.1, 3 * 1000);
            // Conv shot: 5 + 10 + 0.2 + 8 + 1000 x (2 + 1 + 2 + 1) ns + 500 x 4 ns = 31.2 µs; PRF max clamped; 4
            // averaged shots each.
            assertSalvo(info.getSalvoAcquisitonInformation(1), false, 2, platforms[i].getPrfMax(), 8 * 31.2, 8 * 500);
            // Trigger-level totals are read through the concrete class.
            final AcquisitionInformation trigger = (AcquisitionInformation) info;
            // Sum of the salvo durations at maximum frequency: 180.3 + 249.6 = 429.9 µs.
            assertEquals(3 * 60.1 + 8 * 31.2, trigger.getDurationAtMaxFreq(), EPS);
            // 3 PA shots at 1000 µs plus 8 conventional shots (2 timeslots x 4 averaged) at 500 µs
            // give 7000 µs.
            assertEquals(7000, trigger.getCurrentDuration(), EPS);
            // Coder step over the full trigger duration: 2 / 7000 x 1e6 ≈ 285.71.
            assertEquals(2 / 7000.0 * 1e6, trigger.getMechanicalSpeedMax(), EPS);
        }
    }

    @Test
    public void standardOfIguanaWithPulserIntensity()
    {
        final IPlatformProperties iguana = PlatformPropertiesTest.load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false), PlatformPropertiesTest.IGUANA);
        final File fwRoot = new File(PlatformPropertiesTest.IGUANA, "FwStandard");
        final FullSettingsDataGeneric data = settings(paSalvo(), convSalvo());
        // A timer trigger replaces the coder trigger, so the mechanical speed checked at the end
        // is 0.
        data.trigger = trigger(ETriggerType.TIMER);
        final IAcquisitionInformationEx info = new IguanaFwStandardAcquisitionInformationGenerator(iguana, fwRoot,
                fw(new IguanaFwStandardProperties(), PlatformPropertiesTest.IGUANA, "FwStandard"), standardTools(iguana)).getAcquisitionInformation(data);

        assertEquals(9528, info.getFrameSize());
        // Iguana figures: PA shot 10 + 20 + 0.1 + 12 + 2000 x 2 ns + 2500 x 2 ns = 51.1 µs.
        final ISalvoAcquisitionInformation pa = info.getSalvoAcquisitonInformation(0);
        // 1e6 / 51.1 ≈ 19569.5 stays below the 20000 cap and is not clamped.
        assertSalvo(pa, true, 3, 1e6 / 51.1, 3 * 51.1, 3000);
        // PA intensity of one pulser: (width + 10) / shot duration x tension x 1.015 / 58.5; channels 0-3 fire
        // two by two in pulser groups 1 and 0, the other groups stay idle.
        final double current = 110 / 1000.0 * 50 * 1.015 / 58.5;
        // Same formula as the current intensity, with the 51.1 µs shot at maximum frequency in
        // place of the 1000 µs period.
        final double atMax = 110 / 51.1 * 50 * 1.015 / 58.5;
        assertEquals(current, pa.getCurrentAverageIntensity(), EPS);
        assertEquals(atMax, pa.getAverageIntensityAtMaxFreq(), EPS);
        // Twice the per-pulser figure, for the groups where two of channels 0-3 fire; idle groups
        // give the zero minimum.
        assertEquals(2 * current, pa.getCurrentAverageIntensityMax(), EPS);
        assertEquals(0, pa.getCurrentAverageIntensityMin(), EPS);
        assertEquals(2 * atMax, pa.getAverageIntensityAtMaxFreqMax(), EPS);
        // Conv: 5 + 10 + 0.2 + 8 + 1000 x 3 ns + 500 x 2 ns = 27.2 µs; width / shot duration (4 averaged at
        // 2 kHz: 2000 µs) x tension x 1.015 / 55.5.
        final ISalvoAcquisitionInformation conv = info.getSalvoAcquisitonInformation(1);
        // 1e6 / 27.2 ≈ 36765 is clamped to 20000.
        assertSalvo(conv, false, 2, 20000, 8 * 27.2, 8 * 500);
        // 0.1 x 50 x 1.015 / 55.5 ≈ 0.0914.
        assertEquals(200 / 2000.0 * 50 * 1.015 / 55.5, conv.getCurrentAverageIntensity(), EPS);
        assertEquals(0, ((AcquisitionInformation) info).getMechanicalSpeedMax(), 0);
    }

    @Test
    public void tfmOfGen1()
    {
        final IPlatformProperties gekko = PlatformPropertiesTest.load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO);
        final IPlatformTools tools = new GekkoGenericFwTFMPlatformTools(false, 64, 64, 64, null);
        // The same frame-size object is passed for both frame-size arguments.
        final GekkoGenericFwTFMFrameSizeV13 frameSize = new GekkoGenericFwTFMFrameSizeV13(tools);
        // The generator is instantiated through an empty anonymous subclass.
        final IAcquisitionInformationEx info = new GekkoGenericFwTFMAcquisitionInformationGenerator(gekko, new File(PlatformPropertiesTest.GEKKO, "FwTFM"),
                fw(new GekkoFwTFMProperties(), PlatformPropertiesTest.GEKKO, "FwTFM"), tools, frameSize, frameSize) {
        }.getAcquisitionInformation(settings(tfmSalvo(), convSalvo()));

        // 22 + (28 + 64 x 32 x 2) + conv salvo (2 x 842) = 5830 after the header, footer padded: 5928.
        assertEquals(5928, info.getFrameFwSize());
        // TFM shot: 5 + 20 + 0.1 + 12 + 64 x 32 pixels x 2 ns = 41.196 µs, PRF max clamped to 20 kHz.
        assertSalvo(info.getSalvoAcquisitonInformation(0), true, 4, 20000, 4 * 41.196, 4 * 2000);
        // A conventional salvo of the TFM firmware is estimated as one (averaged) shot.
        assertSalvo(info.getSalvoAcquisitonInformation(1), false, 2, 20000, 4 * 31.2, 4 * 500);
    }

    /**
     * 64 x 32 = 2048 pixels at 2 bytes give the 4096-byte image of the frame sum; prf 0.0005 gives
     * the 2000 µs period of 4 x 2000.
     */
    private static SalvoTFM tfmSalvo()
    {
        final SalvoTFM s = new SalvoTFM();
        s.transducerEmission = emission(true, 100, 0, 1, 2, 3);
        s.transducerReception = reception(EAverageMode.DISABLED, 0, 1, 2, 3);
        s.prf = 0.0005;
        s.samplingDelay = 5;
        s.samplingDepth = 20;
        s.pixelXCount = 64;
        s.pixelYCount = 32;
        s.enabled = true;
        for (int ts = 0; ts < 4; ts++)
            s.timeslots.add(new TimeslotTFM());
        return s;
    }

    @Test
    public void atfmOfGekkoAndSalamander()
    {
        // ATFM runs on Gekko and Salamander; both must give the same frame size and timings.
        final IPlatformProperties[] platforms = {
                PlatformPropertiesTest.load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO),
                PlatformPropertiesTest.load(new PlatformSalamanderProperties(EnumMuxUS.MUX_32x128, false), PlatformPropertiesTest.SALAMANDER) };
        final File[] roots = { PlatformPropertiesTest.GEKKO, PlatformPropertiesTest.SALAMANDER };
        for (int i = 0; i < 2; i++)
        {
            final IPlatformProperties p = platforms[i];
            // Unlike the other generators, this one takes no firmware folder argument.
            final IAcquisitionInformationEx info = new GekkoGenericFwATFMAcquisitionInformationGenerator(p, fw(new GekkoFwATFMProperties(), roots[i], "FwATFM"),
                    new GekkoGenericFwATFMPlatformTools(false, p.getCountOfPAChannelMax(), p.getCountOfPAChannelReceptionMax(), p.getCountOfPAChannelEmissionMax(), null))
                    .getAcquisitionInformation(atfm());

            // 16 channels: TOF grids of 16 columns, 7 rows over the 200 samples of the delay, 32 over the 1000 of the
            // depth; 8 pixels between TOFs: profile 121 x 49, specimen 121 x 249. Data slot: 22 + 16 + 2 x 121 x 49
            // + 2 x 121 + 2 x 121 x 249 + 4 x 121 + 4 x 249 = 73876; frame 88 + 73876 + 6 + 6 padding.
            assertEquals(73976, info.getFrameFwSize());
            // 88 + 73876 + 6 = 73970, and 73970 % 8 = 2, so 6 padding bytes give 73976.
            assertEquals(73976, info.getFrameSwSize());
            final double fmc = 1e6 * 16 * 16 * 500 * 2.0 / (1600.0 * 1024 * 1024) + 16 * 500 / 50.0 + 16 * 100;
            final double trigger = (fmc + 16 * (80 + 121 * 49 / 100.0) + 16 * (80 + 121 * 249 / 100.0) + 121 * 49 / 100.0 + 0.32) * 0.84 * 1.02;
            // Current duration is 64 shots at the 1000 µs period; the PRF maximum derives from the
            // FMC time computed above.
            assertSalvo(info.getSalvoAcquisitonInformation(0), true, 64, 1e6 / (fmc / 16 * 0.15), trigger, 64000);
            // The reception's sampling frequency passes through unchanged.
            assertEquals(100, info.getSalvoAcquisitonInformation(0).getSamplingFrequency(), 0);
        }
    }

    private static IFullSettingsDataATFM atfm()
    {
        final ITransducerEmission emission = emission(true, 100, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        final ITransducerReception reception = reception(EAverageMode.DISABLED, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        final ITrigger trigger = trigger(ETriggerType.TIMER);
        // Supplies 16 self-mapped channels, a timer trigger, 0.001 PRF, delay 2, depth 10 and zero
        // gains; calibration and coders are null.
        return new IFullSettingsDataATFM()
        {
            public ITransducerEmission getTransducerEmission() { return emission; }
            public ITransducerReception getTransducerReception() { return reception; }
            public ITransducerCalibration getTransducerCalibration() { return null; }
            public ITrigger getTrigger() { return trigger; }
            public ICoder getCoder() { return null; }
            public ICoderSimu getCoderSimu() { return null; }
            public double getPRF() { return 0.001; }
            public double getSamplingDelay() { return 2; }
            public double getSamplingDepth() { return 10; }
            public double getAnalogicGainOnElementaryChannel() { return 0; }
            public double getFirstNumericGainOnSum() { return 0; }
            public double getSecondNumericGainOnSum() { return 0; }
            public double getNumericGainOnSumOfProfil() { return 0; }
        };
    }

    @Test
    public void aMissingEstimatorConfigurationFailsTheGenerator()
    {
        final IPlatformProperties gekko = PlatformPropertiesTest.load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), PlatformPropertiesTest.GEKKO);
        try
        {
            // FwATFM has no HALPPConfig.ini.
            new GekkoNormalFwStandardAcquisitionInformationGenerator(gekko, new File(PlatformPropertiesTest.GEKKO, "FwATFM"),
                    fw(new GekkoFwStandardProperties(), PlatformPropertiesTest.GEKKO, "FwStandard"), standardTools(gekko));
            // Reached only if the constructor does not fail; loading the estimator configuration
            // happens during construction.
            fail("no HALPPConfig.ini");
        }
        catch (final HALInternalException e)
        {
            // The exact message text is checked, so any change to it breaks this test.
            assertEquals("Fail to load HALPPE configuration !", e.getMessage());
        }
    }
}
