/*
 * Binds one portable instrument to the HAL interface. The constructor loads the properties first
 * and then builds the data provider, calibration managers, FIR computer and engine objects, all
 * sharing the same three FramePools. openFirmware must succeed before settings, acquisition,
 * recording or export, since those reach the settings generator through the open firmware support.
 * Each full settings update raises the major id and resets the minor one, and each partial update
 * raises the minor id. The frame processors get that pair before the generator sends it. While
 * acquiring, a stream thread loops on moveFrames, which releases processed frames strictly in the
 * order the ring produced them.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.PerformanceData;
import fr.m2m.hal.access.frame.v13.HeaderAddressesV13;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.SSDWriter;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.FramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt.IConcurrentFrame;
import fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.controller.ISlotInfo;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.resources.IEntry;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Core of the portable platforms. It loads the platform's properties from
 * "platformDir/platform.properties", creates the instrument's data provider, the calibration
 * managers and the FIR computer, opens the firmwares from the board's flash, sends the settings
 * and moves the frames the instrument streams through the acquisition engine: stream ring ->
 * unprocessed FIFO -> frame processors -> processed FIFO -> latest frame for display and, while
 * recording, FIFO to write -> SSD writer.
 */
public abstract class PlatformGekkoGeneric<P extends PlatformGekkoGenericProperties> implements IPlatform, ISettingsAjuster {

    private final File halRoot;
    /**
     * Holds acquisition.bin and is the volume whose free space is reported. It is created on
     * demand, not at construction.
     */
    private final File tmpRoot;
    private final boolean emulation;
    private final P properties;
    private final IHCMSystem hcmSystem;
    /**
     * openFirmware rejects any category missing from this list before touching the firmware
     * already open.
     */
    private final List<EnumFirmwareCategory> psoc4FirmwareTypeAvailables;

    /**
     * Resolves to halRoot/platformDir and holds platform.properties, the Calibration folder and
     * one folder per firmware category.
     */
    protected final File platformRoot;

    /**
     * Always the logging wrapper around the subclass provider, so every session, stream and
     * calibration call goes through it.
     */
    private final IDataProvider dataProvider;
    /**
     * Its tables are loaded lazily through getHardwareCalibrationManager, never directly from this
     * field.
     */
    private final IHardwareCalibrationManagerExtended hardwareCalibrationManager;
    private final ICalibrationManager calibrationManager;
    private final IFIRComputer firComputer;
    /** Read from the board at the first firmware opened: reading it opens a session */
    private IFirmwareAvailableInfo flashDescriptor;

    /**
     * Null while no firmware is open. That makes getSettingsGenerator throw and closeFirmware do
     * nothing.
     */
    protected IFirmwareGenericSupport currentFirwmareSupport;
    /**
     * Raised by each full update. Being a short, it wraps from 32767 to -32768.
     */
    private short currentSettingsMajorId = 0;
    /**
     * Raised by each partial update and reset to 0 by every full update.
     */
    private short currentSettingsMinorId = 0;

    // acquisition engine
    private final FramePool frameUnprocessed = new FramePool();
    /**
     * Filled by the frame processors and emptied only by moveFrames, which re-orders its frames by
     * id.
     */
    private final FramePool frameProcessed = new FramePool();
    /**
     * Also serves as the lock that keeps handOnFrame and stopRecording from interleaving on the
     * recording flag.
     */
    private final FramePool frameToWrite = new FramePool();
    /** Ids of the frames taken from the ring and not handed on yet, in stream order */
    private final ArrayDeque<Integer> frameIdsInProcess = new ArrayDeque<Integer>();
    /** Processed frames waiting for the ones taken from the ring before them */
    private final Map<Integer, ByteBuffer> frameProcessedById = new HashMap<Integer, ByteBuffer>();
    /**
     * Checked before each copy out of the ring; while it reports overload, ring frames are dropped
     * rather than queued.
     */
    private final HealthMonitor healthMonitor;
    /**
     * Supplies every ByteBuffer in the engine, sized at each startAcquisition. Buffers go back to
     * it with setFrameAsAvailable.
     */
    private final FrameGeneratorPool frameGeneratorPool;
    private final PerformanceData performanceData = new PerformanceData();
    private final FrameProcessPool frameProcessPool;
    /**
     * Keeps the latest frame handed on, for getFrameVisualization to collect.
     */
    private final FrameLocker frameLocker;
    /**
     * One holder returned to every display caller, refreshed only when a newer frame exists.
     */
    protected final ConcurrentFrame frameVisualizationLocked;
    private final SSDWriter ssdWriter;

    /**
     * Non-null exactly while an acquisition runs. stopAcquisition, sendSettings and startRecording
     * use it as the "started" flag.
     */
    private Thread streamThread;
    /**
     * Native buffer the instrument streams into. It is null outside an acquisition, and moveFrames
     * then sees no ready frames.
     */
    private ByteBuffer streamRing;
    /**
     * Bytes of one firmware frame, used as the stride in the ring and the size of each copy.
     */
    private int frameFwSize;
    /**
     * Volatile because the stream thread reads it in handOnFrame while callers change it.
     */
    private volatile boolean recording = false;

    protected PlatformGekkoGeneric(final File halRoot, final File tmpRoot, final String platformDir, final EnumMuxUS muxUS, final boolean emulation,
            final P properties, final IHCMSystem hcmSystem, final List<EnumFirmwareCategory> psoc4FirmwareTypeAvailables) {
        // the subclasses' data providers read the HAL root and the HCM system
        this.halRoot = halRoot;
        this.tmpRoot = tmpRoot;
        this.emulation = emulation;
        this.properties = properties;
        this.hcmSystem = hcmSystem;
        // The read-only view means callers of getFirmwareCategoriesAvailable cannot change what
        // openFirmware accepts.
        this.psoc4FirmwareTypeAvailables = Collections.unmodifiableList(psoc4FirmwareTypeAvailables);
        this.platformRoot = new File(halRoot, platformDir);
        // limits are read from here on (calibration managers, acquisition information)
        properties.load(new File(this.platformRoot, "platform.properties"));

        // Created before the calibration manager, which receives it.
        this.dataProvider = new DataProviderLogWrapper(createDataProvider());
        this.hardwareCalibrationManager = createHardwareCalibrationManager(this.dataProvider, properties);
        this.calibrationManager = new CalibrationManager(this.hardwareCalibrationManager);
        this.firComputer = createFIRComputer();

        // The health monitor is built first because the generator pool needs it, and the process
        // pool, locker, display holder and writer all need that pool.
        this.healthMonitor = new HealthMonitor(this.frameUnprocessed, this.frameProcessed, this.frameToWrite, hcmSystem, properties);
        this.frameGeneratorPool = new FrameGeneratorPool(this.healthMonitor);
        this.frameProcessPool = new FrameProcessPool(this.frameGeneratorPool, this.frameUnprocessed, this.frameProcessed, this.performanceData, properties);
        this.frameLocker = new FrameLocker(this.frameGeneratorPool);
        this.frameVisualizationLocked = new ConcurrentFrame(this.frameGeneratorPool);
        // The writer gets the platform itself as well as the write FIFO and the buffer pool.
        this.ssdWriter = new SSDWriter(this.frameToWrite, this.frameGeneratorPool, this);
    }

    // *********************************************************************************************
    // methods to inheritance
    // *********************************************************************************************

    protected abstract IDataProvider createDataProvider();

    /**
     * @return the category code of the firmware's VERSION (bits 8-15)
     */
    protected abstract int getCategoryIndex(EnumFirmwareCategory enumFirmwareCategory);

    /**
     * Receives the logging data provider and the properties already loaded, so limits are
     * available to it.
     */
    protected abstract IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties platformProperties);

    /**
     * The platform passes itself as the adjuster, so linearization asked for by the settings
     * generator comes back to the hardware calibration manager.
     */
    protected abstract IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot,
            ISettingsAjuster settingsAjuster, IDataProvider dataProvider);

    /**
     * Called once, at the first openFirmware, and the result is reused for every later firmware.
     */
    protected abstract IFirmwareAvailableInfo createFlashDescriptor(IDataProvider dataProvider);

    /**
     * Called after the properties are loaded, so the computer can use their FIR values.
     */
    protected abstract IFIRComputer createFIRComputer();

    // *********************************************************************************************
    // Platform parts
    // *********************************************************************************************

    protected File getHalRootFile() {
        return this.halRoot;
    }

    protected IHCMSystem getHCMSystem() {
        return this.hcmSystem;
    }

    @Override
    public boolean isEmulationMode() {
        return this.emulation;
    }

    @Override
    public P getProperties() {
        return this.properties;
    }

    @Override
    public List<EnumFirmwareCategory> getFirmwareCategoriesAvailable() {
        return this.psoc4FirmwareTypeAvailables;
    }

    protected IDataProvider getDataProvider() {
        return this.dataProvider;
    }

    protected IFIRComputer getFIRComputer() {
        return this.firComputer;
    }

    @Override
    public ICalibrationManager getCalibrationManager() {
        return this.calibrationManager;
    }

    protected File getDefaultCalibrationRootFile() {
        // Default location is platformRoot/Calibration.
        return new File(this.platformRoot, "Calibration");
    }

    /**
     * @return the folder of a firmware category, under the platform folder
     */
    protected String createFWDirName(final EnumFirmwareCategory category) {
        // For example, TFM_HR gives "FwTFM_HR", which openFirmware resolves to
        // platformRoot/FwTFM_HR. Any category without a case throws.
        switch (category) {
        case STANDARD:
            return "FwStandard";
        case TFM:
            return "FwTFM";
        case TFM_HR:
            return "FwTFM_HR";
        case ATFM:
            return "FwATFM";
        case AUTOTEST:
            return "FwAutoTest";
        default:
            throw new HALInvalidValueException("Firmware category", category.toString());
        }
    }

    /**
     * Its tables are read from the instrument (a session must be open) the first time.
     */
    private IHardwareCalibrationManagerExtended getHardwareCalibrationManager() {
        // Every adjuster method below goes through here, so whichever is called first triggers the
        // read from the instrument.
        if (!this.hardwareCalibrationManager.hasBeenInitialized()) {
            this.hardwareCalibrationManager.initialize();
        }
        return this.hardwareCalibrationManager;
    }

    @Override
    public PerformanceData getPerformanceData() {
        return this.performanceData;
    }

    @Override
    public long getStorageFreeSpace() {
        // asked for before the first recording has created the temporary folder
        this.tmpRoot.mkdirs();
        // The reserved size is multiplied by 1024*1024, so it is taken in MiB. With 500 reserved
        // and 2,000,000,000 bytes usable, the result is 2,000,000,000 - 524,288,000 =
        // 1,475,712,000. Values below zero are clamped to 0.
        return Math.max(0, this.tmpRoot.getUsableSpace() - (long) (this.properties.getStorageReservedSize() * 1024 * 1024));
    }

    @Override
    public boolean isStorageFull() {
        return this.ssdWriter.isSSDFull();
    }

    // *********************************************************************************************
    // Settings adjuster
    // *********************************************************************************************

    @Override
    public double linearizePaHT(final int groupIdx, final double voltage) {
        // The voltage is converted with the calibration tables of that PA group, loaded on first
        // use.
        return getHardwareCalibrationManager().linearizePaHT(groupIdx, voltage);
    }

    @Override
    public double linearizeConvHT(final int groupIdx, final double voltage) {
        return getHardwareCalibrationManager().linearizeConvHT(groupIdx, voltage);
    }

    @Override
    public double linearizeConvAnalogicGain(final int channelIdx, final double analogicGain) {
        return getHardwareCalibrationManager().linearizeConvAnalogicGain(channelIdx, analogicGain);
    }

    @Override
    public void configureLinearizationPASettings(final IChunkCalibrationPASetter setter) {
        getHardwareCalibrationManager().configureLinearizationSettings(setter);
    }

    @Override
    public void configureLinearizationConvSettings(final IChunkCalibrationConvSetter setter) {
        getHardwareCalibrationManager().configureLinearizationSettings(setter);
    }

    // *********************************************************************************************
    // Firmware and settings
    // *********************************************************************************************

    @Override
    public synchronized void openFirmware(final EnumFirmwareCategory category) {
        // This check comes before closeFirmware, so an unavailable category leaves the current
        // firmware and acquisition untouched.
        if (!this.psoc4FirmwareTypeAvailables.contains(category)) {
            throw new HALInvalidValueException("Firmware category", category.toString());
        }
        // Stops any acquisition and closes the previous session before a new one is opened.
        closeFirmware();
        // For example, TFM opens platformRoot/FwTFM.
        final IFirmwareGenericSupport support = createGekkoFWSupport(category, isEmulationMode(), new File(this.platformRoot, createFWDirName(category)), this,
                this.dataProvider);
        if (this.flashDescriptor == null) {
            this.flashDescriptor = createFlashDescriptor(this.dataProvider);
        }
        final IHALFirmwareProperties fwProperties = support.getFwProperties();
        // AUTOTEST is looked up in the AutoTest group and every other category in the Applicative
        // group. The category index, firmware version and timestamp then select the slot.
        final ISlotInfo slot = this.flashDescriptor.getSlot(category == EnumFirmwareCategory.AUTOTEST ? IDataProvider.FwGroup.AutoTest : IDataProvider.FwGroup.Applicative,
                getCategoryIndex(category), fwProperties.getFwVersion(), fwProperties.getFwTimestamp());
        // On any session error, no firmware counts as open: the old one is already closed and
        // currentFirwmareSupport is still null.
        if (this.dataProvider.openSession(slot.getFwGroup(), slot.getFwSlotIdx()) != IDataProvider.EDPCSessionError.DPC_Session_NoError) {
            throw new HALOpenSessionException();
        }
        // the autotest firmware sets no pulse voltage: no calibration to check
        if (category != EnumFirmwareCategory.AUTOTEST) {
            // Needs the session just opened. On the first firmware, this call also reads the
            // calibration tables.
            getHardwareCalibrationManager().checkCalibration(support.getSettingsGenerator());
        }
        this.frameProcessPool.setFirmwareCategory(category);
        // Set only after the session opened and the calibration check passed, so a failure above
        // leaves no half-open firmware.
        this.currentFirwmareSupport = support;
        LogSettings.printLn("Firmware " + category + " opened from slot " + slot.getFwGroup() + "#" + slot.getFwSlotIdx());
    }

    @Override
    public synchronized void closeFirmware() {
        if (this.currentFirwmareSupport != null) {
            // The stream must end before the session closes; stopAcquisition also drains the
            // frames already streamed.
            stopAcquisition();
            this.frameProcessPool.clearContextSettings();
            this.dataProvider.closeSession();
            this.currentFirwmareSupport = null;
        }
    }

    private ISettingsGeneratorPortable getSettingsGenerator() {
        if (this.currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }
        return this.currentFirwmareSupport.getSettingsGenerator();
    }

    @Override
    public synchronized void updateFullSettings(final IFullSettingsData data) {
        final ISettingsGeneratorPortable settingsGenerator = getSettingsGenerator();
        // Checked before configure, so invalid data throws with the generator and ids unchanged.
        settingsGenerator.checkFullSettingConfiguration(data);
        settingsGenerator.configure(data);
        // For example, after two full updates and three partial ones the ids are 2 and 3; the next
        // full update gives 3 and 0.
        this.currentSettingsMajorId++;
        this.currentSettingsMinorId = 0;
        sendSettings(settingsGenerator);
    }

    @Override
    public synchronized void updatePartialSettings(final List<? extends IPartialSettingsGeneratorData> dataList) {
        final ISettingsGeneratorPortable settingsGenerator = getSettingsGenerator();
        // Partial data is validated against the settings currently configured.
        settingsGenerator.checkPartialSettingConfiguration(settingsGenerator.getCurrentSettings(), dataList);
        settingsGenerator.configurePartial(dataList);
        this.currentSettingsMinorId++;
        sendSettings(settingsGenerator);
    }

    /**
     * The frame processors know the new settings before the instrument tags frames with their id.
     * A started acquisition is stopped meanwhile: the frame sizes may change.
     */
    private void sendSettings(final ISettingsGeneratorPortable settingsGenerator) {
        // Recorded before stopping, so an acquisition that was running is restarted with the new
        // frame sizes.
        final boolean started = this.streamThread != null;
        stopAcquisition();
        final IFullSettingsData settings = settingsGenerator.getCurrentSettings();
        // Non-generic settings are passed as null; the ids and firmware support are passed in all
        // cases.
        this.frameProcessPool.updatePostProcessing(settings instanceof IFullSettingsDataGeneric ? (IFullSettingsDataGeneric) settings : null,
                this.currentSettingsMajorId, this.currentSettingsMinorId, this.currentFirwmareSupport);
        // Comes after updatePostProcessing so that frames tagged with the new ids find their
        // processing ready.
        settingsGenerator.updateSettings(this.currentSettingsMajorId, this.currentSettingsMinorId);
        if (started) {
            startAcquisition();
        }
    }

    // *********************************************************************************************
    // Acquisition
    // *********************************************************************************************

    /**
     * The instrument streams into a ring of RbProtectFrameCount frames; the pool's buffers hold a
     * firmware frame or a processed one.
     */
    @Override
    public synchronized void startAcquisition() {
        final ISettingsGeneratorPortable settingsGenerator = getSettingsGenerator();
        // A second start is a no-op, but it still throws first when no firmware is open.
        if (this.streamThread != null) {
            return;
        }
        final IAcquisitionInformationEx information = settingsGenerator.getAcquisitionInformation();
        final IHALFirmwareProperties fwProperties = this.currentFirwmareSupport.getFwProperties();
        this.frameFwSize = information.getFrameFwSize();
        // buffers of the former size must not come back to the pool
        this.frameVisualizationLocked.releaseFrame();
        this.frameLocker.clear();
        // Each buffer must hold either a raw or a processed frame. For example, firmware 40,000
        // and software 120,000 give 120,000-byte buffers.
        this.frameGeneratorPool.initializeFrameSize(Math.max(this.frameFwSize, information.getFrameSwSize()));
        this.healthMonitor.initialize(this.frameGeneratorPool.getFrameSize());
        // The ring holds the larger of the two protect counts. For example, 40,000 bytes × max(8,
        // 16) = 640,000 bytes.
        this.streamRing = NativeMethods.BufferAllocate(this.frameFwSize * Math.max(fwProperties.getRbProtectFrameCountLow(), fwProperties.getRbProtectFrameCountHigh()),
                !isEmulationMode());
        // If beginStream fails, startAcquisition is not called. Either way endStream runs and the
        // thread is not created, so streamThread stays null.
        if (!this.dataProvider.beginStream(this.streamRing) || !this.dataProvider.startAcquisition()) {
            this.dataProvider.endStream();
            throw new HALException("Fail to start acquisition !");
        }
        // Processors start before the stream thread, so queued frames always have consumers.
        this.frameProcessPool.start();
        this.streamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop sleeps 1 ms only when nothing moved, so under load it runs without
                    // pausing. Either the interrupt flag or an interrupted sleep ends it.
                    while (!Thread.currentThread().isInterrupted()) {
                        if (!moveFrames()) {
                            Thread.sleep(1);
                        }
                    }
                } catch (final InterruptedException e) {
                    // stopped
                }
            }
        });
        this.streamThread.setName("Capture HALPP - Stream");
        this.streamThread.start();
    }

    @Override
    public void setAcquisitionPause(final boolean pause) {
        // Not synchronized: the pause goes straight to the instrument and leaves the engine state
        // alone.
        this.dataProvider.setAcquisitionPause(pause);
    }

    /**
     * The frames already streamed are processed and handed on before it returns.
     */
    @Override
    public synchronized void stopAcquisition() {
        if (this.streamThread == null) {
            return;
        }
        // The instrument stops first so no new frames arrive while the thread is joined.
        this.dataProvider.stopAcquisition();
        this.streamThread.interrupt();
        try {
            this.streamThread.join();
        } catch (final InterruptedException e) {
            throw new HALException("Interrupted while stopping acquisition", e);
        }
        // Cleared before moveFrames so a later startAcquisition sees the engine as stopped.
        this.streamThread = null;
        // Moves frames still ready in the ring to the processors while the ring is still valid,
        // before endStream and BufferRelease.
        moveFrames();
        this.dataProvider.endStream();
        NativeMethods.BufferRelease(this.streamRing);
        this.streamRing = null;
        this.frameProcessPool.stop();
        // Runs with the processors stopped, so queued ids whose frames never came out are skipped
        // and the rest are handed on.
        moveFrames();
    }

    /**
     * Copies the frames ready in the stream ring into pool buffers for the frame processors, and
     * hands the processed frames on in the order they were taken from the ring (once the processors
     * have stopped, a frame they lost is passed over). A frame is lost while the FIFOs or the
     * memory are overloaded.
     *
     * @return whether a frame moved
     */
    private boolean moveFrames() {
        boolean moved = false;
        // Zero when the ring has already been released, which is the case in the final drain of
        // stopAcquisition.
        final int ready = this.streamRing == null ? 0 : this.dataProvider.checkStream();
        // A step of 0 reads the offset of the first ready frame; after each frame, a step of 1
        // gives the next offset.
        int offset = ready > 0 ? this.dataProvider.updateStream(0) : 0;
        for (int i = 0; i < ready; i++) {
            try {
                // The frame is dropped, but the ring is still advanced below, so later frames stay
                // aligned.
                if (this.healthMonitor.streamOverloadDetected()) {
                    LogSettings.printLn("[HALPP] Stream overload: frame lost");
                } else {
                    final ByteBuffer frame = this.frameGeneratorPool.getNewFrame();
                    // A duplicate, so the ring's own position and limit stay unchanged while
                    // frameFwSize bytes are copied from the offset.
                    final ByteBuffer src = this.streamRing.duplicate();
                    src.limit(offset + this.frameFwSize).position(offset);
                    frame.put(src).flip();
                    // Ids are queued in ring order and drive the ordered release below. A frame
                    // that is dropped or has no buffer is never queued.
                    this.frameIdsInProcess.add(frame.getInt(HeaderAddressesV13.ADDR_FRAME_ID));
                    this.frameUnprocessed.addFrame(frame);
                }
            } catch (final HALOutOfMemoryException e) {
                LogSettings.printLn("[HALPP] Out of memory: frame lost");
            }
            // Runs for lost frames too, so every ready frame is consumed exactly once.
            offset = this.dataProvider.updateStream(1);
            moved = true;
        }
        ByteBuffer frame;
        while ((frame = this.frameProcessed.popFrame()) != null) {
            // Keyed by id because processors can finish frames out of order.
            this.frameProcessedById.put(frame.getInt(HeaderAddressesV13.ADDR_FRAME_ID), frame);
            moved = true;
        }
        // For example, with ids 5, 6 and 7 queued and only 6 and 7 processed, nothing leaves until
        // 5 arrives; then all three go out in order. Once the pool has stopped, an id with no
        // frame is polled and skipped.
        while (!this.frameIdsInProcess.isEmpty()
                && (this.frameProcessedById.containsKey(this.frameIdsInProcess.peek()) || !this.frameProcessPool.isStarted())) {
            frame = this.frameProcessedById.remove(this.frameIdsInProcess.poll());
            if (frame != null) {
                handOnFrame(frame);
            }
        }
        return moved;
    }

    /**
     * A processed frame goes to the display and, while recording on a storage not full, to the
     * writer (the display then gets a copy).
     */
    private void handOnFrame(final ByteBuffer frame) {
        // Without recording, the processed buffer itself goes to display.
        ByteBuffer display = frame;
        // Shares the lock with stopRecording, so no frame is queued after the flag is cleared and
        // the queue drained.
        synchronized (this.frameToWrite) {
            if (this.recording && !this.ssdWriter.isSSDFull()) {
                try {
                    // The writer keeps the original buffer, so display gets a copy. With no buffer
                    // free, display skips this frame but the write still happens.
                    display = this.frameGeneratorPool.getNewFrame();
                    display.put((ByteBuffer) frame.duplicate().rewind()).flip();
                } catch (final HALOutOfMemoryException e) {
                    display = null;
                }
                this.frameToWrite.addFrame(frame);
            }
        }
        if (display != null) {
            this.frameLocker.put(display);
        }
    }

    @Override
    public IConcurrentFrame getFrameVisualization() {
        // A null result means no newer frame, so the holder keeps showing the previous one.
        final ByteBuffer frame = this.frameLocker.get();
        if (frame != null) {
            this.frameVisualizationLocked.setFrame(frame, true);
        }
        return this.frameVisualizationLocked;
    }

    // *********************************************************************************************
    // Recording
    // *********************************************************************************************

    /**
     * Records into "acquisition.bin" of the temporary folder; the acquisition must be started.
     */
    @Override
    public synchronized void startRecording() {
        // Recording reads frames handed on by the stream thread, so it needs an acquisition
        // running.
        if (this.streamThread == null) {
            throw new HALException("Start acquisition before !");
        }
        // A second call while recording does nothing.
        if (!this.recording) {
            this.tmpRoot.mkdirs();
            this.ssdWriter.open(new File(this.tmpRoot, "acquisition.bin"));
            this.ssdWriter.start();
            this.recording = true;
        }
    }

    /**
     * The frames queued are written before it returns; those a full storage left go back to the
     * pool.
     */
    @Override
    public synchronized void stopRecording() {
        if (this.recording) {
            synchronized (this.frameToWrite) {
                // Cleared under the write FIFO lock so handOnFrame cannot enqueue after this
                // point.
                this.recording = false;
            }
            // The writer is stopped before close so the file is complete when closed.
            this.ssdWriter.stop();
            this.ssdWriter.close();
            ByteBuffer frame;
            // Frames left in the FIFO, as when the storage is full, go back to the pool instead of
            // leaking.
            while ((frame = this.frameToWrite.popFrame()) != null) {
                this.frameGeneratorPool.setFrameAsAvailable(frame);
            }
        }
    }

    @Override
    public boolean saveAcquisitionFileTo(final IEntry acquisitionFile) {
        // Returns false without calling save when no file exists; the same holds for delete below.
        return this.ssdWriter.acquisitionFileExists() && this.ssdWriter.saveAcquisitionFileTo(acquisitionFile);
    }

    @Override
    public boolean deleteAcquisitionFile() {
        return this.ssdWriter.acquisitionFileExists() && this.ssdWriter.deleteAcquisitionFile();
    }

    // *********************************************************************************************
    // Export and close
    // *********************************************************************************************

    /**
     * Writes HAL_frame.bin (the frame displayed, the latest one), the HAL_settings files and the
     * TFM processing contexts.
     */
    @Override
    public void exportVisualizationDataWithInfo(final File dstFolder) {
        // Fails when no firmware is open, before any folder or file is written.
        final ISettingsGeneratorPortable settingsGenerator = getSettingsGenerator();
        dstFolder.mkdirs();
        // Collects the latest frame first, so the file holds the newest frame handed on.
        final IConcurrentFrame frame = getFrameVisualization();
        // Locked while writing so the frame is not replaced mid-write; the unlock sits in finally.
        frame.lockFrame();
        try {
            if (frame.getFrame() != null) {
                ByteBufferTools.writeToFile(new File(dstFolder, "HAL_frame.bin"), frame.getFrame(), false);
            }
        } finally {
            frame.unlockFrame();
        }
        settingsGenerator.exportSettings(dstFolder);
        // Contexts are written with the folder path plus separator as prefix and "HAL" as the name
        // part.
        this.frameProcessPool.exportContext(dstFolder.getAbsolutePath() + File.separator, "HAL");
    }

    @Override
    public synchronized void close() {
        // Recording stops first so the writer drains while the acquisition still exists.
        // closeFirmware then stops the acquisition and session before the display buffers and pool
        // are cleared.
        stopRecording();
        closeFirmware();
        this.frameVisualizationLocked.releaseFrame();
        this.frameLocker.clear();
        this.frameGeneratorPool.clear();
    }
}
