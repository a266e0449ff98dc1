/*
 * Runs a host session from start to finish. main reads eight positional arguments, builds a
 * platform through CaptureHALPlatformPortableBuilder, and gets settings from settings(), whose
 * shape depends on the firmware category. It then drives the platform through firmware open,
 * settings upload, acquisition and recording. During that phase it polls the displayed frame until
 * enough distinct frame ids are seen, then saves the recording to a temporary file through
 * FileEntry. Finally it reopens that file with the review-only frame services and reads every
 * recorded frame back, and print decodes id, size and timer for both live and reviewed frames.
 */
package fr.m2m.hal.example;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.CaptureHALPlatformPortableBuilder;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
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
import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.EGateThresholdType;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;
import fr.m2m.resources.IEntry;
import fr.m2m.resources.IImpactDataEntry;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * What a host does with the HAL, on the instrument stand-in: create a platform, print the
 * acquisition information of its settings, open a firmware, send the settings, acquire frames
 * while recording, save the recording and review it.
 *
 * Arguments: platform mux category frameCount prfHz gainDb gateStartUs gateWidthUs, e.g.
 * "GEKKO_EMU MUX_64x64 STANDARD 5 1000 20 10 5" (categories STANDARD, TFM, AUTOTEST).
 */
public class PortableHostExample
{
    public static void main(final String[] args) throws Exception
    {
        // Every argument is positional and parsed by valueOf or parseX, so a wrong count stops the
        // run here with exit code 1, before any platform or folder is created.
        if (args.length != 8)
        {
            System.err.println("usage: platform mux category frameCount prfHz gainDb gateStartUs gateWidthUs");
            System.exit(1);
        }
        final EnumPlatform enumPlatform = EnumPlatform.valueOf(args[0]);
        final EnumFirmwareCategory category = EnumFirmwareCategory.valueOf(args[2]);
        final int frameCount = Integer.parseInt(args[3]);
        // One temporary folder per run holds both platform work folders and the recording, so
        // separate runs do not share files.
        final File tmp = Files.createTempDirectory("hal-example").toFile();
        final CaptureHALPlatformPortableBuilder builder = new CaptureHALPlatformPortableBuilder();
        final IPlatform platform = builder.createPlatform(new File("hal"), new File(tmp, "real"), new File(tmp, "emu"), enumPlatform,
                EnumMuxUS.valueOf(args[1]), Optional.empty());
        // Arguments 4 to 7 go to settings() as PRF in Hz, gain in dB, gate start and gate width;
        // with the usage example these are 1000, 20, 10 and 5.
        final IFullSettingsData settings = settings(platform.getPlatform(), category, Double.parseDouble(args[4]),
                Double.parseDouble(args[5]), Double.parseDouble(args[6]), Double.parseDouble(args[7]));
        final File recording = new File(tmp, "recording.bin");
        try
        {
            // The platforms give no acquisition information for the autotest firmware.
            if (category != EnumFirmwareCategory.AUTOTEST)
            {
                // Computed from the settings alone, before any firmware is opened, so these
                // figures print even if the later upload is refused.
                final IAcquisitionInformation info = platform.getAcquisitionInformation(category, settings);
                System.out.println(platform.getPlatform() + " " + category + ": frame size " + info.getFrameSize() + " bytes, " + info.getSalvoCount() + " salvo(s)");
                for (int s = 0; s < info.getSalvoCount(); s++)
                {
                    final ISalvoAcquisitionInformation salvo = info.getSalvoAcquisitonInformation(s);
                    System.out.println("  salvo " + s + ": PRF " + salvo.getCurrentPRFShot() + " Hz (max " + salvo.getPRFShotMax() + " Hz), "
                            + salvo.getShotCount() + " shot(s), duration " + salvo.getCurrentDuration() + " us");
                }
            }
            // The start order is firmware, settings, acquisition, then recording; after the loop
            // the steps are undone in reverse before the firmware closes.
            platform.openFirmware(category);
            platform.updateFullSettings(settings);
            platform.startAcquisition();
            platform.startRecording();
            // Keeps the ids already printed, in arrival order. The displayed frame is the latest
            // acquired, so successive polls can return the same frame, and add() returning false
            // filters those repeats out.
            final Set<Integer> ids = new LinkedHashSet<>();
            // The deadline is 20 s ahead, so the loop ends even when fewer distinct frames arrive:
            // with frameCount 5 it stops at the fifth new id or after 20 s, whichever comes first.
            final long end = System.currentTimeMillis() + 20000;
            while (ids.size() < frameCount && System.currentTimeMillis() < end)
            {
                final IConcurrentFrame frame = platform.getFrameVisualization();
                // The frame stays locked only while it is read, and the unlock sits in finally so
                // an exception during characterization still releases it.
                frame.lockFrame();
                try
                {
                    final ByteBuffer buffer = frame.getFrame();
                    // A null buffer means there is nothing to show yet; that poll prints nothing
                    // and the loop sleeps and tries again.
                    if (buffer != null && ids.add(FrameCharacterizer.characterizeFrame(buffer).getFrameId()))
                    {
                        print("acquired", buffer);
                    }
                }
                finally
                {
                    frame.unlockFrame();
                }
                // Short pause between polls so the loop does not spin on the same latest frame.
                Thread.sleep(5);
            }
            // Recording stops before acquisition, mirroring the start order; the recording is
            // copied out only after both have stopped.
            platform.stopRecording();
            platform.stopAcquisition();
            platform.saveAcquisitionFileTo(new FileEntry(recording));
            platform.closeFirmware();
        }
        catch (final HALException e)
        {
            // Any HAL refusal in the session closes the platform and exits with code 2, so the
            // review below never runs.
            System.out.println("Refused by the HAL: " + e.getMessage());
            platform.close();
            System.exit(2);
        }
        // The platform is closed before the review, which needs only the recording file and the
        // platform properties.
        platform.close();

        // Review: the recording through the frame services, as a host reopens a capture.
        final IPlatformFrameServices services = builder.createPlatformForReviewOnly(enumPlatform);
        // The lambda builds a FileEntry on the same file each time it is called;
        // try-with-resources closes the frame access at the end.
        try (IFrameAccess access = services.openDataEntry(() -> new FileEntry(recording), platform.getProperties()))
        {
            System.out.println("recording: " + access.getAvailableFrameCount() + " frame(s)");
            // One buffer, sized from the first available frame, serves every read below, so all
            // frames of the recording must share that size.
            final ByteBuffer buffer = access.allocateBuffer((int) access.getFrameInfo().getFrameSize(access.getAvailableFrameId(0)));
            for (int i = 0; i < access.getAvailableFrameCount(); i++)
            {
                // clear() restores the full capacity before each read; readFrame then leaves
                // position 0 and the limit at the frame end, which is the extent print
                // characterizes.
                buffer.clear();
                access.readFrame(access.getAvailableFrameId(i), buffer);
                print("reviewed", buffer);
            }
        }
    }

    /** Prints the id, the size and the timer (s since the start) of a frame. */
    private static void print(final String what, final ByteBuffer frame)
    {
        // The timer is extracted only from the coder data region, a view starting at its address
        // and spanning its size inside the frame.
        final IFrameCharacteristics c = FrameCharacterizer.characterizeFrame(frame);
        final float timer = c.extractTimerValue(ByteBufferTools.subBufferView(frame, c.getCoderDataAddress(), c.getCoderDataSize()));
        System.out.println(what + " frame " + c.getFrameId() + ": " + c.getFrameSize() + " bytes, timer " + timer + " s");
    }

    /** Settings of one salvo on PA channels 0-3 (a peak gate on STANDARD, an image on TFM), 50 Hz timer. */
    private static IFullSettingsData settings(final EnumPlatform platform, final EnumFirmwareCategory category, final double prfHz,
            final double gainDb, final double gateStart, final double gateWidth)
    {
        // Autotest takes none of the trigger, salvo or transducer data below; only the DDR_0 test
        // group is enabled.
        if (category == EnumFirmwareCategory.AUTOTEST)
        {
            final FullSettingsDataAutotest autotest = new FullSettingsDataAutotest();
            autotest.enableTest(GroupTest.DDR_0);
            return autotest;
        }
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        final Trigger trigger = new Trigger();
        // Timer trigger at 50 Hz for acquisition, with the displayed frame refreshed at 25 Hz.
        trigger.type = ETriggerType.TIMER;
        trigger.timerFrequency = 50;
        trigger.visualizationTimerFrequency = 25;
        data.trigger = trigger;
        // The coder returns null for any input.
        data.coder = input -> null;
        data.transducerCalibrations = Collections.emptyList();
        final TransducerEmission emission = new TransducerEmission();
        final TransducerReception reception = new TransducerReception();
        // The chained assignment sets both flags to true; these emission and reception objects are
        // shared by whichever salvo is built below.
        emission.isPhasedArray = reception.isPhasedArray = true;
        emission.pulseTension = 60;
        emission.pulseWidth = 100;
        reception.samplingFrequency = 100;
        reception.averageMode = EAverageMode.DISABLED;
        // Channels 0 to 3 map to themselves on both sides, so element c emits and receives on
        // channel c.
        for (int c = 0; c < 4; c++)
        {
            emission.channelsMapping.put(c, c);
            reception.channelsMapping.put(c, c);
        }
        if (category == EnumFirmwareCategory.TFM)
        {
            // IGUANA and its emulation get larger grids: 4 x 8 tofs and 25 x 57 pixels, against 4
            // x 5 and 25 x 33 on the other platforms.
            final boolean iguana = platform == EnumPlatform.IGUANA || platform == EnumPlatform.IGUANA_EMU;
            final SalvoTFM salvo = new SalvoTFM();
            salvo.transducerEmission = emission;
            salvo.transducerReception = reception;
            // The PRF is divided by 1e6, so 1000 Hz becomes 0.001.
            salvo.prf = prfHz / 1e6;
            // The TFM depth is the gate end: 10 + 5 = 15 with the usage example.
            salvo.samplingDepth = gateStart + gateWidth;
            salvo.analogicGainOnElementaryChannel = gainDb;
            salvo.tofXCount = 4;
            salvo.tofYCount = iguana ? 8 : 5;
            salvo.pixelXCount = 25;
            salvo.pixelYCount = iguana ? 57 : 33;
            salvo.enabled = salvo.pixelDataEnabled = salvo.tofERIdentical = true;
            salvo.envelopeMode = ETfmEnvelopeMode.ON;
            salvo.filterMode = EFilterMode.OFF;
            // Four tables of tofXCount * tofYCount entries, one per element: 4 * 4 * 5 = 80
            // doubles outside IGUANA and 4 * 4 * 8 = 128 on it, 8 bytes each.
            final int tofCount = 4 * salvo.tofXCount * salvo.tofYCount;
            salvo.timesOfFlight = ByteBuffer.allocate(8 * tofCount).order(ByteOrder.nativeOrder());
            for (int i = 0; i < tofCount; i++)
            {
                // Integer division gives the table number, so each table holds one constant. With
                // 20 entries per table, i 0 to 19 gives 1.0, 20 to 39 gives 2.0, and so on up to
                // 4.0.
                salvo.timesOfFlight.putDouble(1 + i / (salvo.tofXCount * salvo.tofYCount));
            }
            // One timeslot per element e: e fires with no delay while all four channels receive
            // without delay, channel c using tof grid c.
            for (int e = 0; e < 4; e++)
            {
                final TimeslotTFM timeslot = new TimeslotTFM();
                timeslot.emissionDelays.put(e, 0.0);
                for (int c = 0; c < 4; c++)
                {
                    timeslot.receptionDelays.put(c, 0.0);
                    timeslot.receptionTofGridIndexes.put(c, c);
                }
                salvo.timeslots.add(timeslot);
            }
            data.salvoes.add(salvo);
            return data;
        }
        final Salvo salvo = new Salvo();
        salvo.transducerEmission = emission;
        salvo.transducerReception = reception;
        salvo.prf = prfHz / 1e6;
        // The peak-gate salvo samples 5 past the gate end: 10 + 5 + 5 = 20 with the usage example.
        salvo.samplingDepth = gateStart + gateWidth + 5;
        salvo.analogicGainOnElementaryChannel = gainDb;
        salvo.fir = new FIRDefault();
        // A single timeslot in which all four channels fire and receive together, with no delays.
        final Timeslot timeslot = new Timeslot();
        for (int c = 0; c < 4; c++)
        {
            timeslot.emissionDelays.put(c, 0.0);
            timeslot.receptionDelays.put(c, 0.0);
        }
        salvo.timeslots.add(timeslot);
        // Gate 1 uses peak detection with a positive threshold of 50; its delay and depth at index
        // 0 come from the gate arguments.
        final Gate gate = new Gate();
        gate.id = 1;
        gate.isPeakEnabled = true;
        gate.threshold = 50;
        gate.thresholdType = EGateThresholdType.POSITIVE;
        gate.setDelay(0, gateStart);
        gate.setDepth(0, gateWidth);
        salvo.gates.add(gate);
        data.salvoes.add(salvo);
        return data;
    }

    /** A recording entry in a file, as a host hands one to the HAL. */
    private static final class FileEntry implements IEntry
    {
        /**
         * The file behind the entry; it is opened anew on each read or write.
         */
        private final File file;

        FileEntry(final File file)
        {
            this.file = file;
        }

        @Override
        public SeekableByteChannel readBinary() throws IOException
        {
            // Each call opens a new read-only channel, which the caller must close.
            return FileChannel.open(file.toPath(), StandardOpenOption.READ);
        }

        @Override
        public WritableByteChannel createBinary() throws IOException
        {
            // CREATE with TRUNCATE_EXISTING creates a missing file and empties an existing one
            // first, so a second save replaces the content instead of overwriting only its start.
            return FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        @Override
        public boolean exists()
        {
            return file.exists();
        }

        @Override
        public void delete()
        {
            file.delete();
        }
    }
}
