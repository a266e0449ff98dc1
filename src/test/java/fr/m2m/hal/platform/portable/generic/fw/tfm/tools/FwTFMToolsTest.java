package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.tools.GekkoFwTFMTools;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.tools.IguanaFwAutoTestTools;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.properties.IguanaFwTFMProperties;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.tools.IguanaFwTFMTools;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.properties.MantisFwTFMProperties;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.tools.MantisFwTFMTools;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerReception;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TFM tools of the firmwares, on their hal/ properties (1024 TOFs on Gen1, 2048 on Iguana;
 * resolution factors 0.25 to 1; data scale factor 4096 for 256 at 0 dB).
 */
public class FwTFMToolsTest
{
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private static <P extends IHALFirmwareProperties> P fw(final P properties, final String platform)
    {
        final File fwRoot = new File("hal/PlatformPortable/" + platform + "/FwTFM");
        properties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return properties;
    }

    private static final GekkoFwTFMTools GEKKO = new GekkoFwTFMTools(fw(new GekkoFwTFMProperties(), "Gen1/Gekko"), null);
    private static final MantisFwTFMTools MANTIS = new MantisFwTFMTools(fw(new MantisFwTFMProperties(), "Gen1/Mantis"), null);
    private static final IguanaFwTFMTools IGUANA = new IguanaFwTFMTools(fw(new IguanaFwTFMProperties(), "Gen2/Iguana"), null);

    private static void assertArea(final ITFMAreaProperties area, final int tofX, final int tofZ, final int pixelX, final int pixelZ)
    {
        assertEquals(tofX, area.getTofX());
        assertEquals(tofZ, area.getTofZ());
        assertEquals(pixelX, area.getPixelX());
        assertEquals(pixelZ, area.getPixelZ());
    }

    @Test
    public void twoZoneAreas()
    {
        // 1024 TOFs for 20 x 40: 45 columns, 10 rows in zone A (11 would pass half the TOFs with zone B), 11 in B.
        final ITFMAreaPropertiesInternal area = (ITFMAreaPropertiesInternal) GEKKO.computeTFMAreaProperties(20, 40, 1.0);
        assertArea(area, 45, 20, 353, 153);
        assertEquals(10, area.getTofZa());
        assertEquals(11, area.getTofZb());
        assertTrue(area.isValid());
        // Zone B of 16 rows x 40 columns passes half of the 1024 TOFs.
        assertFalse(GEKKO.computeTFMAreaProperties(40, 30, 1024).isValid());
        // 100 x 100 pixels (14 x 14 TOFs) are fewer than the 121 x 121 of the smallest resolution factor.
        assertArea(GEKKO.computeTFMAreaOptimizedProperties(10, 10, 0.1), 16, 16, 121, 121);
        assertEquals(241 * 241, GEKKO.getCountOfPixelForImage(1000));

        final IFwTools tools = GEKKO;
        assertSame(GEKKO, tools.asFwTFMTools());
        try
        {
            new IguanaFwAutoTestTools(null).asFwTFMTools();
            fail("no TFM tools on the autotest firmware");
        }
        catch (final HALUnsupportedOperationException e)
        {
            // expected
        }
    }

    @Test
    public void singleZoneAreas()
    {
        // 512 TOFs for 20 x 40: tofX^2 + tofX - 1024 = 0 gives 31 columns, 16 rows.
        final ITFMAreaProperties area = MANTIS.computeTFMAreaProperties(20, 40, 0.5);
        assertEquals(TFMAreaProperties.class, area.getClass());
        assertArea(area, 31, 16, 241, 121);
        assertTrue(area.isValid());
        assertFalse(new TFMAreaProperties(40, 30, 313, 233, 1024).isValid());
    }

    @Test
    public void fourZoneAreas()
    {
        // 256 TOFs a zone for 10 x 20 a zone: 22 columns, 11 rows in zone A, 12 in B, C and D.
        final ITFMx4AreaPropertiesInternal area = (ITFMx4AreaPropertiesInternal) IGUANA.computeTFMAreaProperties(40, 20, 1.0);
        assertArea(area, 22, 44, 169, 81 + 3 * 89 - 3);
        assertEquals(11, area.getTofZa());
        assertEquals(12, area.getTofZd());
        assertTrue(area.isValid());
        // 10 rows are rounded up to 12: 3 in each zone.
        final ITFMx4AreaPropertiesInternal rounded = IGUANA.computeTFMAreaProperties(22, 10, 2048);
        assertEquals(3, rounded.getTofZa());
        assertEquals(3, rounded.getTofZc());
        assertEquals(17 * 4 - 3, rounded.getPixelZ());
    }

    @Test
    public void digitalGainsFillTheScaleFactorFirst()
    {
        // Headroom of the scale factor: 20 log10(4096 / 256) dB.
        final double headroom = 20 * Math.log10(16);
        assertGains(GEKKO.computeTFMDigitalGains(10, 6, 4, false, false), 0, 10);
        assertGains(GEKKO.computeTFMDigitalGains(10, 20, 10, true, false), 42 - headroom, headroom);
        assertGains(GEKKO.computeTFMDigitalGains(10, -5, 0, false, false), -5, 0);
        assertGains(GEKKO.computeTFMDigitalGains(10, 20, 10, true, true), 12, headroom - 2);
        // Iguana improves the signal to noise ratio: 6 dB more below 20 dB of analog gain.
        assertGains(IGUANA.computeTFMDigitalGains(10, 0, 0, false, false), 0, 6);
        assertGains(IGUANA.computeTFMDigitalGains(30, 0, 0, false, false), 0, 0);
    }

    private static void assertGains(final ITFMDigitalGains gains, final double postProcessing, final double scaleAdjust)
    {
        assertEquals(postProcessing, gains.getPostProcessingGain(), 1e-9);
        assertEquals(scaleAdjust, gains.getScaleAdjustdB(), 1e-9);
    }

    /**
     * 3 x 4 TOFs a grid, 2 grids, 100 MHz; timeslot 0: emission grid 0, channel 0 (real 5) on grid 0 with a
     * 0.5 µs delay; timeslot 1: emission grid 1, channel 1 (real 7) on grid 1, channel 0 again (converted once).
     */
    private static SalvoTFM salvo()
    {
        final SalvoTFM salvo = new SalvoTFM();
        salvo.tofXCount = 3;
        salvo.tofYCount = 4;
        final TransducerReception reception = new TransducerReception();
        reception.samplingFrequency = 100;
        reception.channelsMapping.put(0, 5);
        reception.channelsMapping.put(1, 7);
        salvo.transducerReception = reception;
        final TimeslotTFM first = new TimeslotTFM();
        first.setReceptionDelay(0, 0.5);
        first.receptionTofGridIndexes.put(0, 0);
        final TimeslotTFM second = new TimeslotTFM();
        second.emissionTofGridIndex = 1;
        second.setReceptionDelay(1, 0);
        second.receptionTofGridIndexes.put(1, 1);
        second.setReceptionDelay(0, 0);
        second.receptionTofGridIndexes.put(0, 1);
        salvo.timeslots.add(first);
        salvo.timeslots.add(second);
        return salvo;
    }

    /** TOF k of grid g: (12 g + k + 1) x 10 ns, the last one 0 (none). */
    private static ByteBuffer civaTof()
    {
        final ByteBuffer civa = ByteBuffer.allocate(24 * 8).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 23; i++)
            civa.putDouble((i + 1) * 0.01);
        return civa;
    }

    private static void assertShorts(final ByteBuffer fw, final int index, final int... values)
    {
        for (int i = 0; i < values.length; i++)
            assertEquals("short " + (index + i), values[i], fw.getShort(2 * (index + i)));
    }

    @Test
    public void tofTablesInTheFirmwareLayoutAndTheirExports() throws IOException
    {
        final SalvoTFM salvo = salvo();
        // Two zones: rows 0-1 (A) and 1-3 (B) in the halves of each 24-TOF slot; emission by grid, then
        // reception by real channel, in samples (-1: no TOF).
        final ByteBuffer fw = GEKKO.convertCivaTofToFWTof(civaTof(), 8, 24, salvo);
        assertEquals(2 * 8 * 24 * 2, fw.capacity());
        assertShorts(fw, 0, 1, 2, 3, 4, 5, 6, 0);
        assertShorts(fw, 12, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0);
        assertShorts(fw, 36, 16, 17, 18, 19, 20, 21, 22, 23, -1);
        assertShorts(fw, 192 + 5 * 24, 51, 52, 53, 54, 55, 56);
        assertShorts(fw, 192 + 7 * 24 + 12, 16, 17, 18, 19, 20, 21, 22, 23, -1);
        // One zone: the whole grid in each slot.
        final ByteBuffer single = MANTIS.convertCivaTofToFWTof(civaTof(), 8, 24, salvo);
        assertShorts(single, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0);
        assertShorts(single, 192 + 5 * 24, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62);

        final File civaCsv = tmp.newFile();
        GEKKO.exportCivaTofToCSV(civaCsv, civaTof(), salvo);
        final List<String> civaLines = Files.readAllLines(civaCsv.toPath());
        assertEquals("Grid #:;0", civaLines.get(0));
        assertEquals(3, civaLines.get(1).split(";").length);
        assertEquals("Grid #:;1", civaLines.get(6));
        final File fwCsv = tmp.newFile();
        GEKKO.exportFwTofToCSV(fwCsv, fw, 8, 24, salvo);
        final List<String> fwLines = Files.readAllLines(fwCsv.toPath());
        assertEquals("Channel #:;0", fwLines.get(0));
        assertEquals("1;2;3;", fwLines.get(1));
        assertEquals("4;5;6;", fwLines.get(2));
        assertEquals("22;23;2147483647;", fwLines.get(11 + 8));
    }
}
