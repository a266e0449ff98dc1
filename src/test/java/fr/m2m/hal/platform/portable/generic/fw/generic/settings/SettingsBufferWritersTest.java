/*
 * Builds each firmware's settings buffer writer on one shared pair of mapping CSVs and reads back,
 * through BufferMapperSupport, what the setters store. That covers per-timeslot fields, bit flags
 * in shared words, channel masks split over 32-bit words and folded onto MUX lines, floats, arrays
 * and the fixed header places. mapper() gives each writer its own mapper, so reads through a
 * mapper see only that writer's writes. Platform properties load once from platform.properties
 * files, and firmware properties come from a reflection proxy. Further tests cover range refusals,
 * re-reading edited CSVs on demand, and the text, old-text and binary exports.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidMuxValueException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekkoNormalProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.iguana.PlatformIguanaProperties;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.settings.IguanaFwAutoTestSettingsBufferWriter;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IguanaFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.settings.IguanaFwTFMWithMuxSettingsBufferWriter;
import fr.m2m.hal.platform.portable.mantis.PlatformMantisProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.settings.MantisFwTFMWithMuxSettingsBufferWriter;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamanderProperties;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.settings.SalamanderFwATFMSettingsBufferWriter;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardSettingsBufferWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The buffer writers of every firmware on the test pair groups.csv / settings.csv: the values
 * their setters write, read back through the mapping, at the fixed places and in the exports.
 */
public class SettingsBufferWritersTest
{
    /**
     * These are relative paths, resolved against the working directory, so the tests must run from
     * the project root.
     */
    private static final File GROUPS = new File("src/test/resources/settings/groups.csv");
    private static final File SETTINGS = new File("src/test/resources/settings/settings.csv");

    /** Firmware properties: 0 or false, ring buffer protection over 2 (low) and 4 (high) frames. */
    private static final IGekkoFwTFMProperties FW = (IGekkoFwTFMProperties) Proxy.newProxyInstance(
            SettingsBufferWritersTest.class.getClassLoader(), new Class<?>[] { IGekkoFwTFMProperties.class, IGenericFwATFMProperties.class },
            (proxy, method, args) -> method.getName().endsWith("Low") ? (Object) 2 : method.getName().endsWith("High") ? (Object) 4
                    : method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == double.class ? (Object) 0.0 : (Object) 0);

    /**
     * Each platform is built with its MUX layout and then filled from
     * hal/PlatformPortable/<dir>/platform.properties.
     */
    private static final PlatformGekkoGenericProperties GEKKO = platform(new PlatformGekkoNormalProperties(false, EnumMuxUS.MUX_64x64), "Gen1/Gekko");
    private static final PlatformGekkoGenericProperties MANTIS = platform(new PlatformMantisProperties(false, EnumMuxUS.MUX_16x64), "Gen1/Mantis");
    private static final PlatformGekkoGenericProperties IGUANA = platform(new PlatformIguanaProperties(EnumMuxUS.MUX_64x128, false), "Gen2/Iguana");
    private static final PlatformGekkoGenericProperties SALAMANDER = platform(new PlatformSalamanderProperties(EnumMuxUS.MUX_64x128, false), "Gen1/Salamander");

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loads in place and returns the same object, so each static field is set in one expression.
     */
    private static PlatformGekkoGenericProperties platform(final PlatformGekkoGenericProperties properties, final String dir)
    {
        properties.load(new File("hal/PlatformPortable/" + dir + "/platform.properties"));
        return properties;
    }

    /**
     * A new mapper on every call, so writers given separate mappers keep separate buffers.
     */
    private static BufferMapperSupport mapper()
    {
        return new BufferMapperSupport(new GroupGenerator(GROUPS, SETTINGS));
    }

    /**
     * Passes only if write throws exactly type; a subclass fails the equality. fail() throws
     * AssertionError, which is not a RuntimeException, so an accepted write escapes the catch and
     * fails the test.
     */
    private static void assertRefused(final Class<? extends RuntimeException> type, final Runnable write)
    {
        try
        {
            write.run();
            fail("accepted");
        }
        catch (RuntimeException e)
        {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void standardWriterWritesEachKindOfValuePerTimeslotAndTheFixedPlaces()
    {
        final BufferMapperSupport mapper = mapper();
        final GekkoNormalFwStandardSettingsBufferWriter writer = new GekkoNormalFwStandardSettingsBufferWriter(GEKKO, FW, mapper);

        // Three timeslots: 60 + 300 + 256 + 24 = 640 bytes.
        writer.initializeWithDefaultValues(3);
        // groups in position order: 60 static bytes, 3 x 100 per timeslot, 2 FIR sets of 128, 2 curves of 12
        assertEquals(60 + 3 * 100 + 2 * 128 + 2 * 12, writer.getBuff().capacity());

        // The timeslot index is the first argument, and each timeslot keeps its own value; 300
        // fits the 16-bit field.
        writer.set_dynamicParam_sq_digit_depth(0, 100);
        writer.set_dynamicParam_sq_digit_depth(1, 7);
        writer.set_dynamicParam_sq_digit_depth(2, 300);
        // Index 0 of the second argument lands in the field with suffix 1 at timeslot 1; timeslot
        // 2 still reads its default 0.
        writer.set_dynamicParam_hg_gate_threshold_low(1, 0, -300);
        assertEquals(100, mapper.getUnsignedParam("sq_digit_depth", 0));
        assertEquals(7, mapper.getUnsignedParam("sq_digit_depth", 1));
        assertEquals(300, mapper.getUnsignedParam("sq_digit_depth", 2));
        assertEquals(-300, mapper.getSignedParam("hg_gate_threshold_low1", 1));
        assertEquals(0, mapper.getSignedParam("hg_gate_threshold_low1", 2));

        // flags: bit 2 of bit_sat_en (default 3), the other bits and fields of the word kept
        writer.set_staticParam_hv_pulse_voltage_pa(0, 150);
        writer.set_staticParam_bit_sat_en(true);
        assertEquals(7, mapper.getUnsignedParam("bit_sat_en", 0));
        writer.set_staticParam_bit_sat_en(false);
        assertEquals(3, mapper.getUnsignedParam("bit_sat_en", 0));
        assertEquals(150, mapper.getUnsignedParam("hv_pulse_voltage_pa1", 0));

        // floats and arrays in the repeated groups: iteration = curve id, FIR set id
        writer.set_dac_curve(1, new double[] { 10.4, 20 }, new double[] { 0.25, 0.125 });
        assertEquals(10, mapper.getUnsignedParam("dac_tof1", 1));
        assertEquals(0.125f, Float.intBitsToFloat(mapper.getSignedParam("dac_slope2", 1)), 0f);
        assertEquals(-0.5f, Float.intBitsToFloat(mapper.getSignedParam("dac_slope2", 0)), 0f);
        // Coefficients run -32..31, so in set 1 coeff1 holds coeffs[0] = -32 and coeff64 holds
        // coeffs[63] = 31, while set 0 stays 0.
        final int[] coeffs = new int[64];
        for (int i = 0; i < coeffs.length; i++)
        {
            coeffs[i] = i - 32;
        }
        writer.set_fir_coeffs(coeffs, 1);
        assertEquals(-32, mapper.getSignedParam("fir_set_coeff1", 1));
        assertEquals(31, mapper.getSignedParam("fir_set_coeff64", 1));
        assertEquals(0, mapper.getSignedParam("fir_set_coeff64", 0));
        writer.clear_fir_coeffs(1);
        assertEquals(0, mapper.getSignedParam("fir_set_coeff1", 1));
        // Gain value names use the index as given, so index 3 is pa_gain_value_3, unlike the
        // suffix-plus-one naming above.
        assertEquals(4, writer.count_staticParam_pa_gain_values());
        writer.set_staticParam_pa_gain_value(3, -7);
        assertEquals(-7, mapper.getSignedParam("pa_gain_value_3", 0));

        // 64 PA channels: two words per timeslot
        writer.set_dynamicParam_pg_activ_ch(2, 40, true);
        writer.set_dynamicParam_pg_activ_ch(2, 41, true);
        writer.set_dynamicParam_pg_activ_ch(2, 40, false);
        assertEquals(1 << 9, mapper.getSignedParam("pg_activ_ch_msb", 2));
        assertEquals(0, mapper.getSignedParam("pg_activ_ch_msb", 1));
        assertRefused(HALInvalidValueException.class, () -> writer.set_dynamicParam_pg_activ_ch(0, 64, true));

        // The ids land as shorts at bytes 0 and 2, and the version as the short at 4.
        writer.set_staticParam_settings_id((short) 5, (short) 7);
        writer.set_staticParam_frame_version((short) 13);
        writer.set_staticParam_fb_lossless_block_select(true);
        writer.set_staticParam_size_frame_lossless(4096);
        writer.set_staticParam_addr_fmc_lossless(88);
        writer.set_staticParam_size_fmc_lossless(16);
        writer.set_staticParam_addr_shot_lossless(104);
        writer.set_staticParam_size_shot_lossless(3984);
        writer.set_staticParam_addr_footer_lossless(4088);
        writer.set_staticParam_size_footer_lossless(8);
        final ByteBuffer buffer = writer.getBuff();
        assertEquals(5, buffer.getShort(0));
        assertEquals(7, buffer.getShort(2));
        assertEquals(13, buffer.getShort(4));
        // The select flag shares the int at byte 4 with the version and reads as that int's upper
        // 16 bits.
        assertEquals(1, buffer.getInt(4) >>> 16);
        // The seven layout values follow as ints at bytes 8, 12, ..., 32, in setter order.
        final int[] layout = { 4096, 88, 16, 104, 3984, 4088, 8 };
        for (int i = 0; i < layout.length; i++)
        {
            assertEquals(layout[i], buffer.getInt(8 + 4 * i));
        }
        // These are not set directly: frame size 4096 times the proxy's Low (2) and High (4)
        // counts gives 8192 at byte 36 and 16384 at byte 40.
        assertEquals(2 * 4096, buffer.getInt(36));
        assertEquals(4 * 4096, buffer.getInt(40));
    }

    @Test
    public void standardWritersFoldReceptionChannelsOnTheirMux()
    {
        final BufferMapperSupport mantisMapper = mapper();
        final MantisFwStandardSettingsBufferWriter mantis = new MantisFwStandardSettingsBufferWriter(MANTIS, FW, mantisMapper);
        mantis.resetMuxConstraint(1);
        // With sixteen reception lines, 35 mod 16 = 3, so line bit 3 goes in sum_activ_ch_lsb and
        // element bit 35 - 32 = 3 in pg_mux_ch_msb. 19 mod 16 = 3 as well.
        mantis.set_dynamicParam_sum_active_ch(0, 35, true);
        assertEquals(1 << 3, mantisMapper.getSignedParam("sum_activ_ch_lsb", 0));
        assertEquals(1 << 3, mantisMapper.getSignedParam("pg_mux_ch_msb", 0));
        // 19 and 35 share MUX line 3
        assertRefused(HALInvalidMuxValueException.class, () -> mantis.set_dynamicParam_sum_active_ch(0, 19, true));

        // 128 PA channels: four words per timeslot; c and c + 64 share a line
        final BufferMapperSupport iguanaMapper = mapper();
        final IguanaFwStandardSettingsBufferWriter iguana = new IguanaFwStandardSettingsBufferWriter(IGUANA, FW, iguanaMapper);
        final BufferMapperSupport salamanderMapper = mapper();
        final SalamanderFwStandardSettingsBufferWriter salamander = new SalamanderFwStandardSettingsBufferWriter(SALAMANDER, FW, salamanderMapper);
        iguana.resetMuxConstraint(1);
        salamander.resetMuxConstraint(1);
        for (final GekkoGenericFwGenericSettingsBufferWriter writer : new GekkoGenericFwGenericSettingsBufferWriter[] { iguana, salamander })
        {
            // Picks the mapper by identity, so each writer is read through its own.
            final BufferMapperSupport mapper = (writer == iguana) ? iguanaMapper : salamanderMapper;
            // Channel 127 is bit 31 of the fourth word (channels 96..127), which reads as
            // Integer.MIN_VALUE.
            writer.set_dynamicParam_pg_activ_ch(0, 127, true);
            assertEquals(Integer.MIN_VALUE, mapper.getSignedParam("pg_activ_ch_msb1", 0));
            // 100 mod 64 = 36, giving line bit 36 - 32 = 4 in sum_activ_ch_msb and element bit 100
            // - 96 = 4 in pg_mux_ch_msb1. Channel 36 then hits the same line, and its refusal
            // leaves pg_mux_ch_msb at 0.
            writer.set_dynamicParam_sum_active_ch(0, 100, true);
            assertEquals(1 << 4, mapper.getSignedParam("sum_activ_ch_msb", 0));
            assertEquals(1 << 4, mapper.getSignedParam("pg_mux_ch_msb1", 0));
            assertRefused(HALInvalidMuxValueException.class, () -> writer.set_dynamicParam_sum_active_ch(0, 36, true));
            assertEquals(0, mapper.getSignedParam("pg_mux_ch_msb", 0));
        }
    }

    @Test
    public void tfmWritersWriteTheirChannelsAndModes()
    {
        final BufferMapperSupport gekkoMapper = mapper();
        final GekkoNormalFwTFMSettingsBufferWriter gekko = new GekkoNormalFwTFMSettingsBufferWriter(gekkoMapper, FW, GEKKO);
        // Channel 33 is bit 1 of the msb word, so the word reads 2.
        gekko.set_dynamicParam_ftp_tx_activ_ch(0, 33, true);
        assertEquals(2, gekkoMapper.getSignedParam("ftp_tx_activ_ch_msb", 0));
        // Set echoDyn, set multiSalvoes, clear echoDyn: 2 remains, so clearing one option bit
        // keeps the other.
        gekko.set_dynamicParam_ftp_opt_echoDyn(0, true);
        gekko.set_dynamicParam_ftp_opt_multiSalvoes(0, true);
        gekko.set_dynamicParam_ftp_opt_echoDyn(0, false);
        assertEquals(2, gekkoMapper.getUnsignedParam("ftp_opt", 0));
        gekko.set_dynamicParam_vm_aperture(0, 200);
        assertEquals(200, gekkoMapper.getUnsignedParam("vm_aperture", 0));

        // Iguana: reception folded on the 64 MUX lines, MUX channel on the 128 elements
        final BufferMapperSupport iguanaMapper = mapper();
        final IguanaFwTFMWithMuxSettingsBufferWriter iguana = new IguanaFwTFMWithMuxSettingsBufferWriter(iguanaMapper, FW, 64, 128, IGUANA);
        iguana.resetMuxConstraint(1);
        iguana.set_dynamicParam_ftp_rx_activ_ch(0, 70, true);
        assertEquals(1 << 6, iguanaMapper.getSignedParam("ftp_rx_activ_ch_lsb", 0));
        assertEquals(1 << 6, iguanaMapper.getSignedParam("ftp_mux_activ_ch_lsb1", 0));
        assertRefused(HALInvalidMuxValueException.class, () -> iguana.set_dynamicParam_ftp_rx_activ_ch(0, 6, true));
        // This writer stores 63 for the same 200 that the first TFM writer kept as is.
        iguana.set_dynamicParam_vm_aperture(0, 200);
        assertEquals(63, iguanaMapper.getUnsignedParam("vm_aperture", 0));

        // Mantis: 64 elements on 16 reception lines
        final BufferMapperSupport mantisMapper = mapper();
        final MantisFwTFMWithMuxSettingsBufferWriter mantis = new MantisFwTFMWithMuxSettingsBufferWriter(mantisMapper, FW, 16, 64, MANTIS);
        mantis.resetMuxConstraint(1);
        // 20 mod 16 = 4, giving line bit 4 and element bit 20 in the first MUX word; 36 mod 16 = 4
        // collides.
        mantis.set_dynamicParam_sum_active_ch(0, 20, true);
        assertEquals(1 << 4, mantisMapper.getSignedParam("sum_activ_ch_lsb", 0));
        assertEquals(1 << 20, mantisMapper.getSignedParam("pg_mux_ch_lsb", 0));
        assertRefused(HALInvalidMuxValueException.class, () -> mantis.set_dynamicParam_sum_active_ch(0, 36, true));
    }

    @Test
    public void atfmWritersKeepTheProfilerAreaAndWriteGainCoefficients()
    {
        final BufferMapperSupport mapper = new BufferMapperSupport(new GroupGenerator(GROUPS, SETTINGS), 8, 1024, 100);
        final GekkoGenericFwATFMSettingsBufferWriter gekko = new GekkoGenericFwATFMSettingsBufferWriter(GEKKO, (IGenericFwATFMProperties) FW,
                mapper, Tools.EPAType.PA_64);
        gekko.initializeWithDefaultValues(2);
        assertEquals(1128, gekko.getBuffer().capacity());
        // The stored gain is a converted code rather than the input: 6 gives 2043 and 200 gives 1
        // << 24.
        gekko.set_dynamicParam_dg_gain_m_value(1, 6);
        assertEquals(2043, mapper.getUnsignedParam("dg_gain_m_value", 1));
        gekko.set_dynamicParam_dg_gain_m_value(0, 200);
        assertEquals(1 << 24, mapper.getUnsignedParam("dg_gain_m_value", 0));
        // Channel 63 is bit 31 of the msb word, the sign bit.
        gekko.set_dynamicParam_ftp_rx_activ_ch(1, 63, true);
        assertEquals(Integer.MIN_VALUE, mapper.getSignedParam("ftp_rx_activ_ch_msb", 1));
        // the ATFM digitization runs at 100 MHz only
        assertRefused(HALInvalidValueException.class, () -> gekko.set_dynamicParam_sq_digit_delay(0, 1, 50));

        final SalamanderFwATFMSettingsBufferWriter salamander = new SalamanderFwATFMSettingsBufferWriter(SALAMANDER, (IGenericFwATFMProperties) FW,
                mapper());
        salamander.resetMuxConstraint(1);
        // 69 mod 64 = 5, the line channel 5 already holds, so the second write is refused.
        salamander.set_dynamicParam_sum_active_ch(0, 5, true);
        assertRefused(HALInvalidMuxValueException.class, () -> salamander.set_dynamicParam_sum_active_ch(0, 69, true));
    }

    @Test
    public void autotestWriterLaysOutNoTimeslot()
    {
        final BufferMapperSupport mapper = mapper();
        final IguanaFwAutoTestSettingsBufferWriter writer = new IguanaFwAutoTestSettingsBufferWriter(IGUANA, FW, mapper);
        writer.initializeWithDefaultValues(0);
        // 60 + 256 + 24 = 340, rounded up to 8
        assertEquals(344, writer.getBuff().capacity());
        writer.set_staticParam_size_frame_lossless(1024);
        assertEquals(1024, writer.getBuff().getInt(8));
        // 2 x 1024, from the proxy's Low count of 2, as with the standard writer.
        assertEquals(2048, writer.getBuff().getInt(36));
    }

    @Test
    public void outOfRangeValuesUnknownKeysAndBadFilesAreRefused() throws IOException
    {
        // Works on temp copies because the test appends rows to both files.
        final File groups = tmp.newFile();
        final File settings = tmp.newFile();
        Files.copy(GROUPS.toPath(), groups.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(SETTINGS.toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
        final BufferMapperSupport mapper = new BufferMapperSupport(new GroupGenerator(groups, settings));
        final GekkoNormalFwStandardSettingsBufferWriter writer = new GekkoNormalFwStandardSettingsBufferWriter(GEKKO, FW, mapper);

        // sq_digit_depth is unsigned 16-bit (0..65535), and hg_gate_threshold_low1 is signed
        // 16-bit with a max of 32767.
        assertRefused(HALInvalidValueException.class, () -> writer.set_dynamicParam_sq_digit_depth(0, 65536));
        assertRefused(HALInvalidValueException.class, () -> writer.set_dynamicParam_sq_digit_depth(0, -1));
        assertRefused(HALInvalidValueException.class, () -> writer.set_dynamicParam_hg_gate_threshold_low(0, 0, 32768));
        // 150 was accepted above but 161 is refused, although getSettingMaxValue reports 511 for
        // this field, so the setter's limit is narrower than the field width.
        assertRefused(HALInvalidValueException.class, () -> writer.set_staticParam_hv_pulse_voltage_pa(0, 161));
        // No row names pg_pulse_width_pa, so the setter fails with HALInternalException rather
        // than a range error.
        assertRefused(HALInternalException.class, () -> writer.set_dynamicParam_pg_pulse_width_pa(0, 100));
        // Refused writes leave the fields at their defaults.
        assertEquals(0, mapper.getUnsignedParam("sq_digit_depth", 0));
        assertEquals(0, mapper.getSignedParam("hg_gate_threshold_low1", 0));

        assertEquals(65535, writer.getSettingMaxValue("sq_digit_depth"), 0);
        assertEquals(511, writer.getSettingMaxValue("hv_pulse_voltage_pa1"), 0);
        assertEquals(-32768, writer.getSettingMinValue("hg_gate_threshold_low1"), 0);
        assertTrue(writer.settingExists("pa_gain_value_0"));
        assertFalse(writer.settingExists("pg_pulse_width_pa"));

        // the files are read again on demand
        Files.write(settings.toPath(), "setting_dynamic;pg_pulse_width_pa;100;0;10;Unsigned;0\n".getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.APPEND);
        // updateSettingsMapping reads the files again, so the appended row makes the key writable;
        // 100 then reads back as 40.
        writer.updateSettingsMapping();
        writer.set_dynamicParam_pg_pulse_width_pa(0, 100);
        assertEquals(40, mapper.getUnsignedParam("pg_pulse_width_pa", 0));

        // A settings row whose group, other, is not in groups.csv makes the reload fail.
        Files.write(settings.toPath(), "other;x;0;0;8;Unsigned;0\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        assertRefused(HALInternalException.class, writer::updateSettingsMapping);
        // Groups rows take 3 fields, so a 4-field row fails with this message. That message is the
        // one reported even though the bad settings row is still present.
        Files.write(groups.toPath(), "other;4;1;1\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        try
        {
            writer.updateSettingsMapping();
            fail("accepted");
        }
        catch (HALInternalException e)
        {
            assertEquals("nbTokens = 4 != 3", e.getMessage());
        }
    }

    @Test
    public void floatSettingsGoDownToTheMostNegativeFloat()
    {
        final GekkoNormalFwStandardSettingsBufferWriter writer = new GekkoNormalFwStandardSettingsBufferWriter(GEKKO, FW, mapper());
        // The floor is -Float.MAX_VALUE; Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        assertEquals(-Float.MAX_VALUE, writer.getSettingMinValue("dac_slope2"), 0);
    }

    @Test
    public void exportsWriteTextOldTextLiteAndBinary() throws IOException
    {
        final GekkoNormalFwStandardSettingsBufferWriter writer = new GekkoNormalFwStandardSettingsBufferWriter(GEKKO, FW, mapper());
        writer.initializeWithDefaultValues(2);
        writer.set_staticParam_settings_id((short) 5, (short) 7);
        writer.set_dynamicParam_sq_digit_depth(1, 300);
        final File[] files = new File[5];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = tmp.newFile();
        }
        // The boolean selects the lite variant, which leaves out the fir_set and dac_curve groups.
        writer.exportSettings(files[0], false);
        writer.exportSettings(files[1], true);
        writer.exportSettingsOld(files[2], false);
        writer.exportSettingsOld(files[3], true);
        writer.writeBuffer(files[4]);

        final List<String> txt = Files.readAllLines(files[0].toPath());
        assertEquals("GlobalOffset;GroupOffset;GroupName;Name;Size(in bit);Pos(in bit);Value", txt.get(0));
        // Both ids share the first word, at bits 0 and 16.
        assertEquals("0;0;setting_static;settings_major_id;16;0;5", txt.get(1));
        assertEquals("0;0;setting_static;settings_minor_id;16;16;7", txt.get(2));
        assertTrue(txt.contains("248;188;setting_dynamic;sq_digit_depth;16;0;300"));
        assertTrue(txt.contains("524;8;dac_curve;dac_slope2;32;0;-0.5"));
        final List<String> lite = Files.readAllLines(files[1].toPath());
        assertTrue(lite.contains("248;188;setting_dynamic;sq_digit_depth;16;0;300"));
        assertFalse(lite.stream().anyMatch(line -> line.contains(";fir_set;") || line.contains(";dac_curve;")));

        final List<String> old = Files.readAllLines(files[2].toPath());
        // The old format gives bit addresses: 1504 = 188 x 8, the group offset shown for this
        // field in the text export.
        assertTrue(old.contains("sq_digit_depth (addr=1504bits, taille=16bits) = 300"));
        assertTrue(old.contains("fir_set_coeff2 (addr=1040bits, taille=16bits) = 0"));
        final List<String> oldLite = Files.readAllLines(files[3].toPath());
        assertTrue(oldLite.contains("sq_digit_depth (addr=1504bits, taille=16bits) = 300"));
        assertFalse(oldLite.stream().anyMatch(line -> line.startsWith("fir_set") || line.startsWith("dac_")));

        // duplicate leaves the writer's own position alone; rewind and capacity take every byte
        // from 0, which the binary file must match exactly.
        final ByteBuffer buffer = writer.getBuff().duplicate();
        final byte[] expected = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(expected);
        assertArrayEquals(expected, Files.readAllBytes(files[4].toPath()));
    }
}
