/*
 * Runs Iguana TFM firmware frames through the software frame process pool and checks what it
 * produces. StreamTest.stream sends the settings through the Iguana Firmwares and returns frames,
 * which use the shared ring buffer. process copies a frame into a generator frame, queues it on
 * the unprocessed pool and waits for it on the processed pool. Two settings contexts, one with
 * pixels and one with echoes only, are registered under different ids so each frame is processed
 * by its own. assertImage recomputes the expected magnitudes and echoes from the firmware
 * amplitudes, and close stops the pool before ending the provider's acquisition, stream and
 * session.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import fr.hcm.client.HCMSystem;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider.FwGroup;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITCGPoint;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static fr.m2m.hal.platform.portable.generic.fw.StreamTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Firmware frames of Iguana's TFM firmware, streamed by the instrument stand-in, through the frame
 * process pool.
 */
public class FrameProcessingTest
{
    /**
     * exportContext writes into this folder, and the test counts the files left there.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance per test, so every test opens its own Iguana session, which
     * close ends.
     */
    private final Firmwares iguana = Firmwares.iguana();
    /**
     * 1 << 20 is 1,048,576 bytes, direct and in native order, passed to every StreamTest.stream
     * call.
     */
    private final ByteBuffer ring = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.nativeOrder());
    private final FramePool unprocessed = new FramePool();
    private final FramePool processed = new FramePool();
    /**
     * The generator hands out the frames that process fills; its health monitor sees the same
     * unprocessed and processed pools as tfmPool.
     */
    private final FrameGeneratorPool generator = new FrameGeneratorPool(
            new HealthMonitor(unprocessed, processed, new FramePool(), new HCMSystem(), iguana.properties));
    private final PerformanceData performance = new PerformanceData();
    /**
     * tfmPool takes frames from unprocessed and puts results on processed, reporting its rates
     * into performance.
     */
    private final FrameProcessPool tfmPool = new FrameProcessPool(generator, unprocessed, processed, performance, iguana.properties);

    @After
    public void close()
    {
        // The pool is stopped and its contexts cleared before the provider is told to stop
        // acquiring, end the stream and close the session.
        tfmPool.stop();
        tfmPool.clearContextSettings();
        iguana.dataProvider.stopAcquisition();
        iguana.dataProvider.endStream();
        iguana.dataProvider.closeSession();
    }

    /** 25 x 57 pixels, envelope (magnitude), echoes on X and Z, a TCG of +6 dB from column 20 on */
    private static FullSettingsDataGeneric tfm(final boolean pixels)
    {
        // assertImage's loops assume the 25 columns by 57 rows this salvo yields.
        final SalvoTFM salvo = SettingsGeneratorsTest.tfmSalvo(8, 57);
        salvo.pixelDataEnabled = pixels;
        // Each settings has exactly one of pixel data and FMC on, so the two settings differ in
        // the frame content they ask for.
        salvo.fmcEnabled = !pixels;
        salvo.echoDynXEnabled = salvo.echoDynZEnabled = true;
        salvo.envelopeMode = ETfmEnvelopeMode.ON;
        salvo.filterMode = EFilterMode.OFF;
        // From column 20 on, the curve's 6 dB offset applies, which assertImage adds for c >= 20.
        salvo.tcgFirstColumn = 20;
        // The curve is a stub with gain offset 6.0 and one point at time 0 and gain 0; any other
        // curve or point method answers null.
        salvo.tcgCurves.add(Firmwares.stub(ITCGCurve.class, "getGainOffset", 6.0, "getPoints",
                Collections.singletonList(Firmwares.stub(ITCGPoint.class, "getTime", 0.0, "getGain", 0.0))));
        final FullSettingsDataGeneric data = SettingsGeneratorsTest.standard();
        data.salvoes.add(salvo);
        return data;
    }

    private ByteBuffer process(final ByteBuffer frameFW) throws Exception
    {
        final ByteBuffer frame = generator.getNewFrame();
        // Copies the firmware frame from 0 to its capacity, then clear puts position back at 0 for
        // the processor. The generator frame must be at least that large, which
        // initializeFrameSize in the test is there to ensure.
        frame.put((ByteBuffer) frameFW.duplicate().clear()).clear();
        unprocessed.addFrame(frame);
        // Waits at most 5 seconds; a frame not processed by then gives null and fails the
        // assertion below.
        final ByteBuffer result = processed.poll(5, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /** Checks the echoes (and the pixels) of an image against the firmware amplitudes */
    private void assertImage(final ByteBuffer frameFW, final ByteBuffer frameSW, final double gainDb, final boolean pixels)
    {
        final IFrameCharacteristics fw = FrameCharacterizer.characterizeFrame(frameFW);
        final IFrameCharacteristics sw = FrameCharacterizer.characterizeFrame(frameSW);
        assertEquals(1, frameSW.getShort(6));
        assertEquals(pixels, sw.hasPixelData(0, 0));
        final ByteBuffer amplitudes = view(frameFW, fw.getPixelDataAddress(0, 0), fw.getPixelDataSize(0, 0));
        final ByteBuffer hEcho = view(frameSW, sw.getTfmHEchoDataAddress(0, 0), sw.getTfmHEchoDataSize(0, 0));
        final ByteBuffer vEcho = view(frameSW, sw.getTfmVEchoDataAddress(0, 0), sw.getTfmVEchoDataSize(0, 0));
        final long[] rowMax = new long[57];
        for (int c = 0; c < 25; c++)
        {
            long columnMax = -1;
            for (int r = 0; r < 57; r++)
            {
                // Linear factor from dB: with gainDb = 0, columns 0 to 19 use 1 and columns 20 to
                // 24 use 10^(6/20), about 1.995.
                final double gain = Math.pow(10, (gainDb + (c >= 20 ? 6 : 0)) / 20);
                // Expected magnitude is the rounded absolute amplitude times the gain, capped at
                // 32767. For example, an amplitude of -20000 in column 20 with gainDb = 0 gives
                // about 39905, capped to 32767.
                final long value = Math.min(32767, Math.round(Math.abs(fw.extractTfmPixelValue(0, 0, amplitudes, c, r)) * gain));
                if (pixels)
                {
                    // With pixels on, each processed pixel must lie within 1 of the expected
                    // magnitude.
                    assertEquals(value, sw.extractTfmPixelValue(0, 0, view(frameSW, sw.getPixelDataAddress(0, 0), sw.getPixelDataSize(0, 0)), c, r), 1);
                }
                // columnMax starts at -1 and rowMax at 0, both at most any expected value, which
                // is never negative.
                columnMax = Math.max(columnMax, value);
                rowMax[r] = Math.max(rowMax[r], value);
            }
            // The H echo of column c must equal the largest expected value over its 57 rows,
            // within 1.
            assertEquals(columnMax, sw.extractTfmHEchoValue(0, 0, hEcho, c), 1);
        }
        for (int r = 0; r < 57; r++)
        {
            // The V echo of row r must equal the largest expected value over all 25 columns,
            // within 1.
            assertEquals(rowMax[r], sw.extractTfmVEchoValue(0, 0, vEcho, r), 1);
        }
    }

    @Test
    public void tfmFramesAreProcessedByTheContextOfTheirSettingsIds() throws Exception
    {
        final FullSettingsDataGeneric withPixels = tfm(true);
        final FullSettingsDataGeneric echoesOnly = tfm(false);
        // Only the first frame of each stream is used. The two streams differ in settings and in
        // the id 1 or 2, which matches the last id given to updatePostProcessing for the same
        // settings.
        final ByteBuffer first = StreamTest.stream(iguana, FwGroup.Applicative, 9, EnumFirmwareCategory.TFM, withPixels, 1, 1, ring)[0];
        final ByteBuffer second = StreamTest.stream(iguana, FwGroup.Applicative, 9, EnumFirmwareCategory.TFM, echoesOnly, 2, 1, ring)[0];
        final IFirmwareGenericSupport support = iguana.support(EnumFirmwareCategory.TFM);
        // Expected post-processing gain in dB, taken from the support's TFM tools with the
        // arguments shown; assertImage turns it into a linear factor.
        final double gainDb = support.getFwTools().asFwTFMTools().computeTFMDigitalGains(10, 6, 0, false, false).getPostProcessingGain();
        // Generator frames get twice the echoes-only frame's capacity, so the firmware frames can
        // be copied into them.
        generator.initializeFrameSize(2 * second.capacity());
        tfmPool.setFirmwareCategory(EnumFirmwareCategory.TFM);
        tfmPool.updatePostProcessing(withPixels, (short) 1, (short) 1, support);
        // Both contexts use the same support and are told apart only by the last id, 1 for pixels
        // and 2 for echoes only.
        tfmPool.updatePostProcessing(echoesOnly, (short) 1, (short) 2, support);
        tfmPool.start();
        assertImage(first, process(first), gainDb, true);
        assertImage(second, process(second), gainDb, false);

        // The folder path ends with a slash because exportContext is given a path and a name
        // prefix. Afterwards the folder holds one entry per processing thread.
        assertTrue(tfmPool.exportContext(tmp.getRoot().getPath() + "/", "run"));
        assertEquals(FrameProcessPool.FRAME_PROCESS_THREAD_COUNT, tmp.getRoot().list().length);

        // the firmware data slot kept: after the header, before the FMC slot
        FrameProcessor.KEEP_FW_DATA_SLOT = true;
        try
        {
            final ByteBuffer kept = process(second);
            final IFrameCharacteristics fw = FrameCharacterizer.characterizeFrame(second);
            final IFrameCharacteristics sw = FrameCharacterizer.characterizeFrame(kept);
            // In the processed frame the firmware data slot starts at byte 88 and its bytes equal
            // the firmware frame's slot. The FMC slot begins right after it, at 88 plus that
            // slot's size.
            assertEquals(88, sw.getDataSlotAddress());
            assertEquals(view(second, fw.getDataSlotAddress(), fw.getDataSlotSize()), view(kept, 88, sw.getDataSlotSize()));
            assertEquals(88 + fw.getDataSlotSize(), sw.getFmcDataSlotAddress());
        }
        finally
        {
            // Reset in finally even when an assertion fails, because the flag is static and would
            // otherwise affect every later processing.
            FrameProcessor.KEEP_FW_DATA_SLOT = false;
        }

        // the processors report their stream every 2 s
        Thread.sleep(2100);
        // At most 20 further frames. Each is handed back to the generator after processing so
        // frames stay available, and the loop stops once a frame rate is reported.
        for (int i = 0; i < 20 && performance.getSwFrameRate() == 0; i++)
        {
            generator.setFrameAsAvailable(process(second));
        }
        // Once the rates are reported, the data rate must be larger than the frame rate.
        assertTrue(performance.getSwDataRate() > performance.getSwFrameRate());

        // no context for a standard firmware: frames pass through
        final FrameProcessPool standardPool = new FrameProcessPool(generator, unprocessed, processed, performance, iguana.properties);
        standardPool.setFirmwareCategory(EnumFirmwareCategory.STANDARD);
        standardPool.updatePostProcessing(withPixels, (short) 1, (short) 1, support);
        tfmPool.stop();
        standardPool.start();
        try
        {
            final ByteBuffer frame = generator.getNewFrame();
            unprocessed.addFrame((ByteBuffer) frame.put((ByteBuffer) first.duplicate().clear()).clear());
            // With no TFM context for a standard firmware, the queued generator frame itself comes
            // back, identical as an object.
            assertSame(frame, processed.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            standardPool.stop();
        }
    }
}
