/*
 * Builds one of four instrument platforms the way the platform classes assemble it: loaded
 * properties, a data provider, a hardware calibration manager and a FIR computer. Tests can then
 * create that platform's firmware supports directly. Each static factory loads platform.properties
 * from the platform folder under hal/PlatformPortable. The constructor then opens the provider
 * session and initializes the calibration, so an instance is ready once it exists. Every provider
 * call goes through a proxy that keeps copies of the buffers passed to updateSettings. sent
 * decodes the kept settings copy with the category's groups.csv and settings.csv mapping, and
 * support picks the support class from the folder name and the category.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.GekkoFwATFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.standard.GekkoFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.SettingsComputerATFM;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.gen1.FIRComputerGen1;
import fr.m2m.hal.platform.portable.generic.gen2.FIRComputerGen2;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.IguanaFwAutoTestSupport;
import fr.m2m.hal.platform.portable.iguana.fw.standard.IguanaFwStandardSupport;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.IguanaFwTFMSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.mantis.controller.MantisDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.standard.MantisFwStandardSupport;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.MantisFwTFMSupport;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamanderProperties;
import fr.m2m.hal.platform.portable.salamander.calibration.SalamanderHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.salamander.controller.SalamanderDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.SalamanderFwATFMSupport;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.SalamanderFwTFMSupport;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A platform of the instrument stand-in as the platform classes assemble it (properties, data
 * provider, hardware calibration, FIR computer), and the supports of its firmware folders in hal/.
 * The data provider keeps the last buffers sent by updateSettings.
 */
final class Firmwares
{
    /**
     * Last element of root, such as Gekko or Iguana; support switches on this string.
     */
    final String name;
    /**
     * Platform folder, for example hal/PlatformPortable/Gen2/Iguana; each firmware category has
     * its own subfolder below it, as fwRoot builds.
     */
    final File root;
    final PlatformGekkoGenericProperties properties;
    final IHardwareCalibrationManagerExtended calibration;
    final IFIRComputer fir;
    /**
     * The recording proxy, not the provider passed to the constructor; only calls made through
     * this field update sentSettings and sentTof, so supports are given this one.
     */
    final IDataProvider dataProvider;
    /**
     * Settings buffer of the latest updateSettings call made through dataProvider, copied; null
     * until the first such call, and sent reads it.
     */
    ByteBuffer sentSettings;
    /**
     * Copy of the fourth updateSettings argument, or null whenever that argument was null.
     */
    ByteBuffer sentTof;

    private Firmwares(final PlatformGekkoGenericProperties properties, final IDataProvider instrument,
            final IHardwareCalibrationManagerExtended calibration, final IFIRComputer fir)
    {
        // root is set first because name is read from it on the next line.
        this.root = dir(properties);
        this.name = this.root.getName();
        this.properties = properties;
        this.calibration = calibration;
        this.fir = fir;
        // The handler forwards every call to instrument and returns its result, so callers see the
        // provider's own answers. updateSettings is the only method that is also recorded first.
        this.dataProvider = (IDataProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDataProvider.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("updateSettings"))
                    {
                        // Copying fixes the bytes as they were at the call, whatever happens to
                        // the caller's buffer afterwards.
                        this.sentSettings = copy((ByteBuffer) args[0]);
                        // args[3] is the fourth parameter; a null there clears any earlier copy
                        // rather than keeping it.
                        this.sentTof = args[3] == null ? null : copy((ByteBuffer) args[3]);
                    }
                    try
                    {
                        return method.invoke(instrument, args);
                    }
                    catch (final InvocationTargetException e)
                    {
                        // Method.invoke wraps whatever the provider throws in
                        // InvocationTargetException. Rethrowing the cause makes callers that
                        // expect a specific exception see that exception, not the reflective
                        // wrapper.
                        throw e.getCause();
                    }
                });
        // The session is opened and the calibration initialized on the objects themselves, not
        // through the proxy, and in this order.
        instrument.openSession();
        calibration.initialize();
    }

    /**
     * Copies the full capacity, from 0 to capacity whatever the source's position and limit, and
     * keeps its byte order. The copy is left with position at capacity, so a reader must clear or
     * flip a duplicate first, as sent does.
     */
    private static ByteBuffer copy(final ByteBuffer buffer)
    {
        final ByteBuffer copy = ByteBuffer.allocate(buffer.capacity()).order(buffer.order());
        // duplicate leaves the source's position and limit untouched; clear on the duplicate spans
        // 0 to capacity. The cast is needed where Buffer.clear is declared to return Buffer.
        copy.put((ByteBuffer) buffer.duplicate().clear());
        return copy;
    }

    /**
     * Any category other than STANDARD, TFM and ATFM maps to FwAutoTest; for example TFM on Iguana
     * gives hal/PlatformPortable/Gen2/Iguana/FwTFM.
     */
    File fwRoot(final EnumFirmwareCategory category)
    {
        return new File(this.root, category == EnumFirmwareCategory.STANDARD ? "FwStandard" : category == EnumFirmwareCategory.TFM ? "FwTFM"
                : category == EnumFirmwareCategory.ATFM ? "FwATFM" : "FwAutoTest");
    }

    /**
     * Derives the folder from the properties class name: PlatformGekkoNormalProperties loses
     * Platform and NormalProperties and gives Gekko, and PlatformIguanaProperties gives Iguana. At
     * a shared position the alternation tries NormalProperties before Properties, so the longer
     * suffix goes whole. Iguana alone goes under Gen2; every other name goes under Gen1.
     */
    private static File dir(final PlatformGekkoGenericProperties properties)
    {
        final String name = properties.getClass().getSimpleName().replaceAll("Platform|NormalProperties|Properties", "");
        return new File("hal/PlatformPortable/" + (name.equals("Iguana") ? "Gen2/" : "Gen1/") + name);
    }

    /**
     * Fills the given properties from the platform folder and returns the same object, so each
     * factory can create and load in one expression.
     */
    private static <P extends PlatformGekkoGenericProperties> P load(final P properties)
    {
        properties.load(new File(dir(properties), "platform.properties"));
        return properties;
    }

    /**
     * The calibration manager and the FIR computer receive the provider itself, not the proxy.
     * Their own provider calls are therefore never recorded.
     */
    static Firmwares gekko()
    {
        final PlatformGekkoNormalProperties p = load(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64));
        final IDataProvider dp = new GekkoDataProvider("hal");
        return new Firmwares(p, dp, new GekkoHardwareCalibrationManager(dp, p, new File(dir(p), "Calibration")), new FIRComputerGen1(p));
    }

    static Firmwares mantis()
    {
        // Mantis is built with a 16x64 MUX, Gekko with 64x64, Salamander and Iguana with 64x128.
        final PlatformMantisProperties p = load(new PlatformMantisProperties(false, EnumMuxUS.MUX_16x64));
        final IDataProvider dp = new MantisDataProvider("hal");
        return new Firmwares(p, dp, new MantisHardwareCalibrationManager(dp, p, new File(dir(p), "Calibration")), new FIRComputerGen1(p));
    }

    static Firmwares salamander()
    {
        final PlatformSalamanderProperties p = load(new PlatformSalamanderProperties(EnumMuxUS.MUX_64x128, false));
        // The Salamander and Iguana providers also take an HCMSystem; Gekko's and Mantis's take
        // only the folder name.
        final IDataProvider dp = new SalamanderDataProvider("hal", new HCMSystem());
        return new Firmwares(p, dp, new SalamanderHardwareCalibrationManager(dp, p, new File(dir(p), "Calibration")), new FIRComputerGen1(p));
    }

    static Firmwares iguana()
    {
        final PlatformIguanaProperties p = load(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false));
        final IDataProvider dp = new IguanaDataProvider("hal", new HCMSystem());
        // Iguana alone uses the second-generation FIR computer, which also receives the provider
        // itself.
        return new Firmwares(p, dp, new IguanaHardwareCalibrationManager(dp, p, new File(dir(p), "Calibration")), new FIRComputerGen2(dp, p));
    }

    /** The adjuster the platform base would be: it delegates to the hardware calibration. */
    ISettingsAjuster ajuster()
    {
        // Each method forwards to the calibration field. The two configure methods reach different
        // overloads of configureLinearizationSettings through the static type of their setter
        // argument.
        return new ISettingsAjuster()
        {
            @Override
            public double linearizePaHT(final int groupIdx, final double voltage)
            {
                return calibration.linearizePaHT(groupIdx, voltage);
            }

            @Override
            public double linearizeConvHT(final int groupIdx, final double voltage)
            {
                return calibration.linearizeConvHT(groupIdx, voltage);
            }

            @Override
            public double linearizeConvAnalogicGain(final int channelIdx, final double analogicGain)
            {
                return calibration.linearizeConvAnalogicGain(channelIdx, analogicGain);
            }

            @Override
            public void configureLinearizationPASettings(final IChunkCalibrationPASetter setter)
            {
                calibration.configureLinearizationSettings(setter);
            }

            @Override
            public void configureLinearizationConvSettings(final IChunkCalibrationConvSetter setter)
            {
                calibration.configureLinearizationSettings(setter);
            }
        };
    }

    /** An implementation of type whose methods answer the value given after their name (a function of the arguments, or a constant). */
    @SuppressWarnings("unchecked")
    static <T> T stub(final Class<T> type, final Object... namesAndValues)
    {
        // Arguments alternate method name and answer. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps the later
        // answer.
        final Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            final Object value = values.get(method.getName());
            // A Function answer receives the raw args array, which is null for methods without
            // parameters, and its result is returned. Any method not named, including toString or
            // equals, answers null. A constant is returned as given, so it must already have the
            // method's boxed return type, such as 6.0 for a double or 1 for an int.
            return value instanceof Function ? ((Function<Object[], Object>) value).apply(args) : value;
        });
    }

    /** The support of a firmware category as the platform creates it. */
    IFirmwareGenericSupport support(final EnumFirmwareCategory category)
    {
        // Each call builds a new support and a new CalibrationManager over the shared hardware
        // calibration; the two ATFM supports and the Iguana autotest support are not given it.
        final File fwRoot = fwRoot(category);
        final CalibrationManager calibrationManager = new CalibrationManager(this.calibration);
        final boolean atfm = category == EnumFirmwareCategory.ATFM;
        final boolean std = category == EnumFirmwareCategory.STANDARD;
        final boolean tfm = category == EnumFirmwareCategory.TFM;
        // Gekko and Salamander build ATFM or TFM, and STANDARD for anything else, AUTOTEST
        // included. Mantis has no ATFM branch, so any category but TFM gives its standard support.
        // The default branch serves Iguana, where any category but STANDARD and TFM, ATFM
        // included, gives the autotest support.
        switch (this.name)
        {
            case "Gekko":
                // ATFM supports take the properties uncast. The other branches cast to the
                // platform's own class, which matches because name was derived from that class's
                // simple name.
                return atfm ? new GekkoFwATFMSupport(fwRoot, ajuster(), this.dataProvider, this.properties, false, this.fir)
                        : tfm ? new GekkoNormalFwTFMSupport(fwRoot, ajuster(), this.dataProvider, (PlatformGekkoNormalProperties) this.properties,
                                false, calibrationManager, this.fir)
                        : new GekkoFirmwareStandardSupport(fwRoot, ajuster(), this.dataProvider, (PlatformGekkoNormalProperties) this.properties, false,
                                calibrationManager, this.fir);
            case "Mantis":
                return tfm ? new MantisFwTFMSupport(fwRoot, ajuster(), this.dataProvider, (PlatformMantisProperties) this.properties, false,
                        calibrationManager, this.fir) : new MantisFwStandardSupport(fwRoot, ajuster(), this.dataProvider, (PlatformMantisProperties) this.properties, false,
                        calibrationManager, this.fir);
            case "Salamander":
                return atfm ? new SalamanderFwATFMSupport(fwRoot, ajuster(), this.dataProvider, this.properties, false, this.fir)
                        : tfm ? new SalamanderFwTFMSupport(fwRoot, ajuster(), this.dataProvider, (PlatformSalamanderProperties) this.properties,
                                false, calibrationManager, this.fir)
                        : new SalamanderFirmwareStandardSupport(fwRoot, ajuster(), this.dataProvider, (PlatformSalamanderProperties) this.properties,
                                false, calibrationManager, this.fir);
            default:
                // The autotest support gets no adjuster, calibration manager or FIR computer.
                return std ? new IguanaFwStandardSupport(fwRoot, ajuster(), this.dataProvider, (PlatformIguanaProperties) this.properties, false,
                        calibrationManager, this.fir)
                        : tfm ? new IguanaFwTFMSupport(fwRoot, ajuster(), this.dataProvider, (PlatformIguanaProperties) this.properties, false,
                                calibrationManager, this.fir)
                        : new IguanaFwAutoTestSupport(fwRoot, this.dataProvider, (PlatformIguanaProperties) this.properties, false);
        }
    }

    /** Reads the buffer last sent to the instrument with the firmware's mapping. */
    BufferMapperSupport sent(final EnumFirmwareCategory category, final int timeslotCount)
    {
        final File fwRoot = fwRoot(category);
        // The group layout comes from the category folder's groups.csv and settings.csv.
        final GroupGenerator groups = new GroupGenerator(new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"));
        // ATFM needs the mapper constructor with explicit sizing arguments, including the profiler
        // block size of SettingsComputerATFM; every other category uses the one-argument
        // constructor.
        final BufferMapperSupport mapper = category == EnumFirmwareCategory.ATFM
                ? new BufferMapperSupport(groups, 8, 131072, SettingsComputerATFM.getProfilerBlockSize()) : new BufferMapperSupport(groups);
        // Defaults are set up for timeslotCount before the buffer is overwritten, so the mapper's
        // layout follows that count while the bytes come from the last updateSettings call.
        mapper.initializeWithDefaultValues(timeslotCount);
        mapper.getBuffer().clear();
        // The whole kept copy is written from position 0. The mapper's buffer must hold at least
        // that copy's capacity, else put throws BufferOverflowException; sentSettings must also
        // have been set by an earlier updateSettings.
        mapper.getBuffer().put((ByteBuffer) this.sentSettings.duplicate().clear());
        return mapper;
    }
}
