package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Access to the instrument: session, acquisition, coders and timer, IO groups, settings, stream,
 * flash slots, system info blocks and FIR computation.
 */
public interface IDataProvider
{
    /**
     * Firmware groups of the flash, each with its native index.
     */
    enum FwGroup
    {
        Applicative(0),
        AutoTest(1);

        private final int index;

        FwGroup(final int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return this.index;
        }
    }

    /**
     * Result of a session open.
     */
    enum EDPCSessionError
    {
        DPC_Session_NoError,
        DPC_Session_FPGAError,
        DPC_Session_GenericError,
        DPC_Session_FPGA_DDRError,
        DPC_Session_GPIOError,
        DPC_Session_PlatformError
    }

    /**
     * System info blocks (calibration EEPROM).
     */
    enum SystemInfoId
    {
        CalibrationGainConv0,
        CalibrationGainConv1,
        CalibrationGainPA
    }

    EDPCSessionError openSession();

    EDPCSessionError openSession(FwGroup group, int slot);

    boolean isSessionOpened();

    void closeSession();

    boolean startAcquisition();

    boolean triggerAcquisition();

    boolean stopAcquisition();

    int timerAcquisition();

    boolean getCoderValues(ByteBuffer buffer);

    boolean setCoderValues(ByteBuffer buffer, int flagCoder);

    int getIOGroupCount();

    String getIOGroupName(int groupId);

    int getIOGroupInputCount(int groupId);

    int getIOGroupOutputCount(int groupId);

    String getIOGroupInputName(int groupId, int inputId);

    String getIOGroupOutputName(int groupId, int outputId);

    void setIOGroupOutput(int groupId, int outputId, boolean value);

    boolean getIOGroupInput(int groupId, int inputId);

    void setIOGroupOutputs(int groupId, ByteBuffer buffer, int flagOutputs);

    void getIOGroupInputs(int groupId, ByteBuffer buffer);

    boolean enableIODebugSignals(boolean enable);

    boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP);

    boolean beginStream(ByteBuffer buffer);

    boolean endStream();

    int updateStream(int consumed);

    int checkStream();

    int getFlashTimestamp(FwGroup group, int slot);

    int getFlashVersion(FwGroup group, int slot);

    int getSlotCountMax(FwGroup group);

    boolean resetCoder(int resetMask);

    boolean isAcquisitionPaused();

    boolean setAcquisitionPause(boolean pause);

    boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

    boolean startStopCoder(boolean startStop);

    boolean startStopTimer(boolean startStop);

    boolean monitorStream(FloatBuffer buffer);

    boolean incrementCoderValue(int id, int value);

    boolean decrementCoderValue(int id, int value);

    boolean isAcquisitionStarted();

    boolean useEmulation();

    /**
     * @param available receives in [0] whether the block exists
     * @return whether the query worked
     */
    boolean isSystemInfoAvailable(SystemInfoId systemInfoId, boolean[] available);

    boolean getSystemInfoSizeMax(SystemInfoId systemInfoId, int[] size_max);

    boolean readSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer);

    boolean writeSystemInfo(SystemInfoId systemInfoId, ByteBuffer buffer);

    /**
     * @param minMaxUsed receives the cut-off frequencies applied, in Hz
     * @return the coefficients as little-endian doubles, null when no filter can be built
     */
    ByteBuffer computeFir(boolean modePa, double sampleFrequency, double freqMin, double freqMax, double[] minMaxUsed);

    /**
     * @param factor_fir receives in [0] the multiplier applied
     * @return the coefficients as little-endian ints
     */
    ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] factor_fir, int max_factor_value);

    void deleteByteBuffer(ByteBuffer buffer);

    int getFrameSizeMax(int rbprotectFrameCountLow, int rbprotectFrameCountHigh);
}
