/*
 * Checks that the frame characterizer finds and decodes each block of built frames. It covers gate
 * peaks, signals, gains, saturation and statistics of a version 12 firmware frame; FMC signals and
 * the TFM image of a version 13 firmware frame; and images, echoes and gate shots of a software
 * slot. Frames are assembled with the byte writers of TestFrames. Most tests characterize the
 * whole frame once, cut views at the addresses and sizes it reports, and pass each view to the
 * matching extract call, so addresses and decoders are checked together. Expected values are the
 * written ones, scaled: gains are hundredths of a dB and durations are µs.
 */
package fr.m2m.hal.access;

import static fr.m2m.hal.access.TestFrames.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.dataSlot.IShotCharacteristics.EnumShotType;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.access.frame.swSlot.IImageCharacteristics;
import fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13.ImageCharacterizerV13;
import fr.m2m.hal.access.frame.v13.swSlotCharacterizerV13.SwSlotCharacterizerV13;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Frames built in the chosen layout, read through the frame characterizer as the review services
 * and the acquisition engine read them.
 */
public class FrameCharacterizerTest
{
    /**
     * Tolerance for float results, which are scaled from stored integers; for example, a stored
     * duration of 120 is read back as 120e-6.
     */
    private static final float EPS = 1e-6f;

    /** TFM firmware data: image of 3 x 2 amplitudes 0..5, 300 us, gains 1, 2, 3 dB */
    private static final byte[] TFM_RECORD = w().s(0, 1).i(300, 0, 0).s(100, 200, 300, 3, 2, 0, 1, 2, 3, 4, 5, 0x5AA5).bytes();

    /** Software image of 3 x 2 INT16 pixels, H echo and V echo */
    private static final byte[] IMAGE = w().s(0, 3, 2, 7, 0x8000 | 300, 1, 0, 1, 2, 3, 4, 5, 1, 9, 8, 7, 1, 1, 0, 1, 1, 6, 5, 1, 2, 0).bytes();

    /** Software slot of one gate salvo (id 1) of one shot with a peak gate */
    private static final byte[] GATE_SW_SLOT = w().i(0x91ABBA19, 2500, 40).s(1)
                                                  .s(1, 0, 1, 0, 20, 2000, 150, -50, 2, 7, 1).w(swBlock(1, 1, -1, peakData(0x02, 10, 3, 1234))).i(80)
                                                  .s(0x7FF7).bytes();

    /**
     * Cuts out the part of the frame that a reported address and size delimit, which is the form
     * the extract calls take their data in.
     */
    private static ByteBuffer view(final ByteBuffer frame, final int address, final int size)
    {
        return ByteBufferTools.subBufferView(frame, address, size);
    }

    @Test
    public void standardFrameGivesGateShotValues()
    {
        // Shot 0 has four gate blocks: gate 1 as a peak and as signals at compression 1 and 2, and
        // gate 2 with synchro 1; synchro -1 marks gate 1 as unsynchronized.
        final byte[][] gates = { fwBlock(1, 1, -1, peakData(0x02, 10, 3, 1234)), fwBlock(1, 1, -1, signalData(10, 4, 1, 2, 3, 4)),
                                 fwBlock(1, 2, -1, signalData(10, 4, 5, 6)), fwBlock(2, 1, 1, signalData(30, 3, 7, 8, 9)) };
        // Channel mask 0b10 sets channel 1 only, and sample mask 0x0201 has bits 0 and 9 set, so
        // sample 9 reads saturated and sample 8 does not.
        final byte[] saturation = w().l(0b10).s(0x0201, 0).bytes();
        // Shot 1 holds only a gate 1 peak flagged 0x04, which reads back as not detected;
        // 0x80000000 | 120 reads back as 120 µs with the HV status on.
        final byte[] shot1 = fwShot(0, 20, 0x80000000 | 120, saturation, fwBlock(1, 1, -1, peakData(0x04, 12, 0, 999)));
        final byte[] data = slot().w(fwShot(0, 20, 0x80000000 | 120, saturation, gates)).w(shot1).bytes();
        final ByteBuffer frame = frame(12, 0, 42, data, new byte[0], new byte[0]);
        final IFrameCharacteristics c = FrameCharacterizer.characterizeFrame(frame);

        assertEquals(12, c.getFrameVersion());
        assertEquals(42, c.getFrameId());
        assertEquals(3, c.getSettingsMajorId());
        assertEquals(72, c.getDataSlotAddress());
        // Expects the frame to be padded to a multiple of 8 bytes; here the footer padding is 6.
        assertEquals(0, c.getFrameSize() % 8);
        final ByteBuffer coder = view(frame, c.getCoderDataAddress(), c.getCoderDataSize());
        assertEquals(-200, c.extractCoderValue(coder, 1));
        assertEquals(1.5f, c.extractTimerValue(coder), EPS);

        assertEquals(1, c.getSalvoCount());
        assertEquals(2, c.getShotCount(0));
        assertEquals(EnumShotType.GATE, c.getShotType(0));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), c.getDataIds(0));
        // Gate 1's compression factors come back as 1, then 2, from its two signal blocks.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(c.getGateCompressionFactors(0, 1).toArray()));
        assertFalse(c.isGateSynchronized(0, 1));
        assertTrue(c.isGateSynchronized(0, 2));
        assertEquals(1, c.getSignalGateSynchro(0, 0, 2, 1));

        // The analogue gain is the 20 passed to fwShot.
        final ByteBuffer gain = view(frame, c.getGainDataAddress(0, 1), c.getGainDataSize(0, 1));
        assertEquals(20f, c.extractGainAna(0, 1, gain), EPS);
        assertEquals(-0.5f, c.extractGainNum2(0, 1, gain), EPS);

        // The peakData fields 10, 3 and 1234 come back as gate start, sample index and value, and
        // flag 0x02 reads as valid.
        final ByteBuffer peak = view(frame, c.getPeakGateDataAddress(0, 0, 1), c.getPeakGateDataSize(0, 0, 1));
        assertEquals(1234f, c.extractGatePeakValue(0, 0, 1, peak), EPS);
        assertEquals(3, c.extractGatePeakSampleIndex(0, 0, 1, peak));
        assertEquals(10, c.extractGatePeakGateStart(0, 0, 1, peak));
        assertTrue(c.extractGatePeakValidity(0, 0, 1, peak));
        final ByteBuffer peak1 = view(frame, c.getPeakGateDataAddress(0, 1, 1), c.getPeakGateDataSize(0, 1, 1));
        assertEquals(999f, c.extractGatePeakValue(0, 1, 1, peak1), EPS);
        assertTrue(c.extractGatePeakNotDetected(0, 1, 1, peak1));

        // Gate 1 is 4 samples long, so at compression 2 it holds 4 / 2 = 2 values, 5 and 6; index
        // 1 gives 6.
        final ByteBuffer signal = view(frame, c.getSignalGateDataAddress(0, 0, 1, 2), c.getSignalGateDataSize(0, 0, 1, 2));
        assertEquals(6f, c.extractGateSignalValue(0, 0, 1, 2, signal, 1), EPS);
        assertEquals(4, c.getGateLength(0, 0, 1));
        assertEquals(2, c.getCompressedGateLength(0, 0, 1, 2));
        assertEquals(7f, c.extractGateSignalValue(0, 0, 2, 1,
                view(frame, c.getSignalGateDataAddress(0, 0, 2, 1), c.getSignalGateDataSize(0, 0, 2, 1)), 0), EPS);

        assertEquals(2, c.getChannelCount(0, 1));
        assertEquals(7, frame.getShort(c.getChannelIdAddress(0, 1)));
        assertTrue(c.isSaturationEnabled(0, 0));
        final ByteBuffer channels = view(frame, c.getChannelSaturationDataAddress(0, 1, 0), c.getChannelSaturationDataSize(0, 1, 0));
        assertTrue(c.extractChannelSaturation(0, 1, 0, channels, 1));
        assertFalse(c.extractChannelSaturation(0, 1, 0, channels, 0));
        final ByteBuffer samples = view(frame, c.getSampleSaturationDataAddress(0, 1, 0), c.getSampleSaturationDataSize(0, 1, 0));
        assertTrue(c.extractSampleSaturation(0, 1, 0, samples, 9));
        assertFalse(c.extractSampleSaturation(0, 1, 0, samples, 8));
        final ByteBuffer statistics = view(frame, c.getShotStatisticsDataAddress(0, 1, 1), c.getShotStatisticsDataSize(0, 1, 1));
        assertEquals(120e-6f, c.extractShotDuration(0, 1, 1, statistics), EPS);
        assertTrue(c.extractShotHVStatus(0, 1, 1, statistics));

        assertEquals(6, c.getFooterPaddingSize());
        assertTrue(c.hasFrameStatistics());
        final ByteBuffer frameStatistics = view(frame, c.getFrameStatisticsDataAddress(), c.getFrameStatisticsDataSize());
        assertEquals(0.0025f, c.extractFwFrameDuration(frameStatistics), EPS);
        assertEquals(0f, c.extractSwFrameDuration(frameStatistics), EPS);
    }

    @Test
    public void tfmFrameGivesImageAndFmcSignals()
    {
        // Each FMC channel record begins with its channel index, then holds its length 3 and its
        // three samples.
        final byte[] channel0 = w().s(0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 10, 11, 12).bytes();
        final byte[] channel1 = w().s(1, 0, 0, 0, 0, 0, 3, 0, 0, 0, 20, 21, 22).bytes();
        final byte[] fmc = slot().s(0, 0).i(0, 0, 0).s(3, 2).w(channel0, channel1).s(0).bytes();
        // Salvo 0 is the TFM record; salvo 1 is a gate shot whose gate 2 peak has value 77.
        final byte[] data = slot().w(TFM_RECORD, fwShot(1, 4, 50, null, fwBlock(2, 1, -1, peakData(0, 0, 1, 77)))).bytes();
        final ByteBuffer frame = frame(13, 0, 1, data, fmc, new byte[0]);
        final IFrameCharacteristics c = FrameCharacterizer.characterizeFrame(frame);
        final IFrameInfo info = new CaptureFrameInfo(c, null);

        assertEquals(88, c.getFmcDataSlotAddress());
        assertTrue(c.hasFmcSignals(0));
        assertEquals(1, c.getFmcShotCount(0));
        assertEquals(2, c.getFmcChannelCount(0, 0));
        assertEquals(3, c.getFmcLength(0, 0));
        assertEquals(22f, c.extractFmcSignalValue(0, 0, 1,
                view(frame, c.getFmcSignalDataAddress(0, 0, 1), c.getFmcSignalDataSize(0, 0, 1)), 2), EPS);

        assertEquals(2, c.getSalvoCount());
        assertEquals(EnumShotType.TFM, c.getShotType(0));
        assertEquals(new HashSet<>(Arrays.asList(0)), c.getDataIds(0));
        assertEquals(3, c.getTfmColumnCount(0, 0));
        assertEquals(2, c.getTfmRowCount(0, 0));
        // the acquisition engine reads X * Z amplitudes 2 bytes after the image data address
        assertEquals(2 + 2 * 3 * 2, info.getImageDataSize(Integer.MIN_VALUE, 0, 0));
        final int image = (int) info.getImageDataAddress(Integer.MIN_VALUE, 0, 0);
        // Pixels are row major, with value(c, r) at r * 3 + c; the short at index 4 after the
        // format code is column 1, row 1, which holds 4.
        assertEquals(4, frame.getShort(image + 2 + 2 * 4));
        // Column 2, row 1 is index 1 * 3 + 2 = 5, whose amplitude is 5.
        assertEquals(5f, c.extractTfmPixelValue(0, 0, view(frame, image, c.getPixelDataSize(0, 0)), 2, 1), EPS);
        assertTrue(info.hasDataStatistics(0, 0));
        final ByteBuffer statistics = view(frame, c.getShotStatisticsDataAddress(0, 0, 0), c.getShotStatisticsDataSize(0, 0, 0));
        assertEquals(300e-6f, c.extractShotDuration(0, 0, 0, statistics), EPS);
        // The duration 300 is written without the high bit, so the HV status reads off.
        assertFalse(c.extractShotHVStatus(0, 0, 0, statistics));
        // Stored gains 100, 200 and 300 read back as 1, 2 and 3 dB; num2 is the third.
        assertEquals(3f, c.extractGainNum2(0, 0, view(frame, c.getGainDataAddress(0, 0), c.getGainDataSize(0, 0))), EPS);

        assertEquals(EnumShotType.GATE, c.getShotType(1));
        assertEquals(77f, c.extractGatePeakValue(1, 0, 2, view(frame, c.getPeakGateDataAddress(1, 0, 2), 8)), EPS);
    }

    /** Software frame as the acquisition engine writes it: one TFM salvo, one gate salvo */
    @Test
    public void softwareFrameGivesImagesAndGateShots()
    {
        final byte[] tfmSalvo = w().s(0, 1, 100, 200, 300, 1).w(IMAGE).bytes();
        // The salvo's first short 1 is its index. 20 is the analogue gain, and -50 reads back as
        // -0.5 dB; the two blocks are a gate 1 peak and a gate 1 signal at compression 2.
        final byte[] gateSalvo = w().s(1, 0, 1, 0, 20, 2000, 150, -50, 2, 7, 2)
                                    .w(swBlock(1, 1, -1, peakData(0x02, 10, 3, 1234)), swBlock(1, 2, -1, signalData(10, 4, 5, 6)))
                                    .i(80).bytes();
        // 2500 and 40 come back as frame durations of 0.0025 s (firmware) and 40e-6 s (software),
        // followed by the salvo count 2.
        final byte[] sw = w().i(0x91ABBA19, 2500, 40).s(2).w(tfmSalvo, gateSalvo).s(0x7FF7).bytes();
        final ByteBuffer frame = frame(13, 1, 9, new byte[0], new byte[0], sw);
        final IFrameCharacteristics c = FrameCharacterizer.characterizeFrame(frame);

        assertEquals(2, c.getSalvoCount());
        assertEquals(EnumShotType.TFM, c.getShotType(0));
        assertEquals(new HashSet<>(Arrays.asList(0)), c.getDataIds(0));
        assertEquals(5f, c.extractTfmPixelValue(0, 0, view(frame, c.getPixelDataAddress(0, 0), c.getPixelDataSize(0, 0)), 2, 1), EPS);
        final ByteBuffer hEcho = view(frame, c.getTfmHEchoDataAddress(0, 0), c.getTfmHEchoDataSize(0, 0));
        // The H echo holds each column's highest magnitude (9, 8, 7), then its row index (1, 0,
        // 1).
        assertEquals(8f, c.extractTfmHEchoValue(0, 0, hEcho, 1), EPS);
        assertEquals(1, c.extractTfmHEchoRowIndex(0, 0, hEcho, 2));
        final ByteBuffer vEcho = view(frame, c.getTfmVEchoDataAddress(0, 0), c.getTfmVEchoDataSize(0, 0));
        // The V echo holds each row's highest magnitude (6, 5), then its column index (2, 0).
        assertEquals(5f, c.extractTfmVEchoValue(0, 0, vEcho, 1), EPS);
        assertEquals(2, c.extractTfmVEchoColumnIndex(0, 0, vEcho, 0));
        final ByteBuffer imageStatistics = view(frame, c.getShotStatisticsDataAddress(0, 0, 0), c.getShotStatisticsDataSize(0, 0, 0));
        // 0x8000 | 300 reads back as 300 µs with the HV status on.
        assertEquals(300e-6f, c.extractShotDuration(0, 0, 0, imageStatistics), EPS);
        assertTrue(c.extractShotHVStatus(0, 0, 0, imageStatistics));
        assertEquals(2f, c.extractGainNum1(0, 0, view(frame, c.getGainDataAddress(0, 0), c.getGainDataSize(0, 0))), EPS);

        assertEquals(EnumShotType.GATE, c.getShotType(1));
        assertEquals(new HashSet<>(Arrays.asList(1)), c.getDataIds(1));
        assertEquals(1234f, c.extractGatePeakValue(1, 0, 1, view(frame, c.getPeakGateDataAddress(1, 0, 1), c.getPeakGateDataSize(1, 0, 1))), EPS);
        assertEquals(6f, c.extractGateSignalValue(1, 0, 1, 2,
                view(frame, c.getSignalGateDataAddress(1, 0, 1, 2), c.getSignalGateDataSize(1, 0, 1, 2)), 1), EPS);
        assertEquals(80e-6f, c.extractShotDuration(1, 1, 0,
                view(frame, c.getShotStatisticsDataAddress(1, 1, 0), c.getShotStatisticsDataSize(1, 1, 0))), EPS);
        assertEquals(-0.5f, c.extractGainNum2(1, 0, view(frame, c.getGainDataAddress(1, 0), c.getGainDataSize(1, 0))), EPS);

        final ByteBuffer frameStatistics = view(frame, c.getFrameStatisticsDataAddress(), c.getFrameStatisticsDataSize());
        assertEquals(0.0025f, c.extractFwFrameDuration(frameStatistics), EPS);
        assertEquals(40e-6f, c.extractSwFrameDuration(frameStatistics), EPS);

        // with the firmware data slot kept, data id 200 is its image
        final IFrameCharacteristics kept = FrameCharacterizer.characterizeFrame(frame(13, 1, 9, slot().w(TFM_RECORD).bytes(), new byte[0], sw));
        // Keeping the firmware TFM record adds its data id 200 next to the software image's 0.
        assertEquals(new HashSet<>(Arrays.asList(0, 200)), kept.getDataIds(0));
        assertEquals(88 + 22 + 24, kept.getPixelDataAddress(0, 200));
        // 14 bytes: the format code plus 3 x 2 int16 amplitudes.
        assertEquals(14, kept.getPixelDataSize(0, 200));
    }

    /** The shot of a software salvo is found where its peak gate is: slot 88 + salvo 14 + shot 6 */
    @Test
    public void softwareShotAddressIsCountedFromTheFrameStart()
    {
        final ByteBuffer frame = frame(13, 1, 9, new byte[0], new byte[0], GATE_SW_SLOT);
        final IFrameCharacteristics c = FrameCharacterizer.characterizeFrame(frame);

        assertEquals(88 + 14 + 6, c.getShotAddress(1, 0));
        assertEquals(c.getPeakGateAddress(1, 0, 1) - 16, c.getShotAddress(1, 0));
        // The salvo begins with the shorts 1, 0, 1, so the shot starts at the next 0, and the
        // short after it is 20.
        assertEquals(20, frame.getShort(c.getShotAddress(1, 0) + 2));
    }

    /** A gate salvo of the software slot has no image statistics, as it has no pixel data */
    @Test
    public void softwareGateSalvoHasNoImageStatistics()
    {
        // Characterizes the slot alone, from its own start.
        final SwSlotCharacterizerV13 sw = SwSlotCharacterizerV13.characterizeSwSlot(ByteBuffer.wrap(GATE_SW_SLOT).order(ByteOrder.nativeOrder()));

        // The slot's only salvo has index 1, taken from its first short. It has no pixel data and
        // so no image statistics.
        assertFalse(sw.hasImageStatistics(1, 0));
    }

    /** An image characterized where it lies in a larger buffer gives the sizes of its blocks */
    @Test
    public void imageAtNonZeroPositionGivesBlockSizes()
    {
        final ByteBuffer buffer = ByteBuffer.allocate(40 + IMAGE.length).order(ByteOrder.nativeOrder());
        buffer.position(40);
        // put moves the position past the image, so it is set back to 40 for the characterizer to
        // start at the image.
        buffer.put(IMAGE).position(40);
        final IImageCharacteristics image = ImageCharacterizerV13.characterizeImage(buffer);

        assertEquals(2, image.getImageStatisticsDataSize());
        // Each block is a 2-byte format code plus int16 values: 6 pixels; 3 column maxima, a code
        // and 3 row indexes; 2 row maxima, a code and 2 column indexes.
        assertEquals(2 + 3 * 2 * 2, image.getPixelDataSize());
        assertEquals(2 + 3 * 2 + 2 + 3 * 2, image.getHEchoDataSize());
        assertEquals(2 + 2 * 2 + 2 + 2 * 2, image.getVEchoDataSize());
    }
}
