/*
 * Implements IDataProvider by passing each call to the DataProviderAPINative instance. Firmware
 * groups are converted to their index and system-info ids to native numbers. Opening a session
 * adds timing logs, closes the session again after a failed open, converts the native error code
 * and logs a warning when the session opened despite errors. Starting and stopping acquisition
 * also keep a local flag that isAcquisitionStarted reports. The other methods pass their arguments
 * and results through unchanged.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class DataProviderAPI implements IDataProvider
{
    public DataProviderAPI(final String halRoot)
    {
    }

    /**
     * This is set when the object is built, and every method below goes through it.
     */
    private final DataProviderAPINative dpApi = DataProviderAPINative.getInstance();
    @Override
    public boolean useEmulation()
    {
        return this.dpApi.isEmulationMode();
    }

    @Override
    public EDPCSessionError openSession()
    {
        final LogSettings.Chrono chrono = new LogSettings.Chrono();

        chrono.start();
        final boolean sessionOpened = this.dpApi.openSession();
        chrono.stop();

        LogSettings.printLn(chrono.getDeltaMsStr("Open Session"));
        // After a failed open the session is closed before the last open-session info is queried.
        if (!sessionOpened)
            this.dpApi.closeSession();

        final int[] nLastErrorCode = new int[1];
        final int[] nRetry = new int[1];
        // The returned value depends on this status, not on sessionOpened. The error code and
        // retry count come back through one-element arrays.
        final boolean status = this.dpApi.getLastOpenSessionInfo(nLastErrorCode, nRetry);
        // Codes outside 0 to -5 throw HALInternalException here, even when status is true.
        final EDPCSessionError lastErrCode = this.convertDPErrCode(nLastErrorCode[0]);
        this.dispatchSessionErrorCode(status, lastErrCode, nRetry[0]);

        // For example, status true with code -3 logs a warning naming DPC_Session_FPGA_DDRError
        // but returns DPC_Session_NoError. Status false with code -3 returns
        // DPC_Session_FPGA_DDRError.
        return status ? EDPCSessionError.DPC_Session_NoError : lastErrCode;
    }

    @Override
    public EDPCSessionError openSession(final FwGroup group, final int slot)
    {
        // Group and slot must be given together. (null, -1) keeps the current firmware through
        // openSession(), while (null, 2) or (group, -1) throws.
        if (((group == null) && (slot != -1)) || ((group != null) && (slot == -1)))
            throw new HALInternalException("Set group to null and slot to -1 to keep current FW !");
        if (group == null)
            return this.openSession();

        final LogSettings.Chrono chrono = new LogSettings.Chrono();

        chrono.start();
        final boolean sessionOpened = this.dpApi.openSessionFromSlot(group.getIndex(), slot);
        chrono.stop();

        LogSettings.printLn(chrono.getDeltaMsStr("Open Session group=" + group + ", slot=" + slot));
        if (!sessionOpened)
            this.dpApi.closeSession();

        final int[] nLastErrorCode = new int[1];
        final int[] nRetry = new int[1];
        final boolean status = this.dpApi.getLastOpenSessionInfo(nLastErrorCode, nRetry);
        final EDPCSessionError lastErrCode = this.convertDPErrCode(nLastErrorCode[0]);
        this.dispatchSessionErrorCode(status, lastErrCode, nRetry[0]);

        return status ? EDPCSessionError.DPC_Session_NoError : lastErrCode;
    }

    // Dispatch methods for DPC session error
    private void dispatchSessionErrorCode(final boolean sessionOpened, final EDPCSessionError lastErrCode, final int nRetry)
    {
        // A warning is logged only when the session opened with a non-zero code. A failed open is
        // reported only by the returned code.
        if (sessionOpened && (lastErrCode != EDPCSessionError.DPC_Session_NoError))
            LogSettings.printLn("[DP] Warning: Errors occured during open session (LastErrorCode=" + lastErrCode + "; openRetry=" + nRetry +
                                ");" +
                                " See IMPACT-8546 (Gen1) or IMPACT-18112 (Gen2)");
        this.dispatchSessionErrorCode(sessionOpened, lastErrCode.toString(), nRetry);
    }
    private void dispatchSessionErrorCode(final boolean sessionOpened, final String lastErrCodeName, final int nRetry)
    {
    }

    private EDPCSessionError convertDPErrCode(final int dpErrCode)
    {
        // 0 means no error, and each negative code from -1 to -5 names one failure kind.
        switch (dpErrCode)
        {
            case 0:
                return EDPCSessionError.DPC_Session_NoError;
            case -1:
                return EDPCSessionError.DPC_Session_FPGAError;
            case -2:
                return EDPCSessionError.DPC_Session_GenericError;
            case -3:
                return EDPCSessionError.DPC_Session_FPGA_DDRError;
            case -4:
                return EDPCSessionError.DPC_Session_GPIOError;
            case -5:
                return EDPCSessionError.DPC_Session_PlatformError;
            default:
                throw new HALInternalException("Unknown DP Session Error Code  <" + dpErrCode + "> !");
        }
    }

    @Override
    public boolean isSessionOpened()
    {
        return this.dpApi.isSessionOpened();
    }

    @Override
    public void closeSession()
    {
        final LogSettings.Chrono chrono = new LogSettings.Chrono();
        chrono.start();
        this.dpApi.closeSession();
        chrono.stop();
        LogSettings.printLn(chrono.getDeltaMsStr("Close Session"));
    }

    // TODO: [QUALITY] Remove and better manage this state
    private boolean acquisitionStarted = false;

    @Override
    public boolean isAcquisitionStarted()
    {
        return this.acquisitionStarted;
    }

    @Override
    public boolean startAcquisition()
    {
        // The flag is set before the native call and stays set even if that call returns false.
        // stopAcquisition clears it the same way.
        this.acquisitionStarted = true;
        return this.dpApi.startAcquisition();
    }

    @Override
    public boolean triggerAcquisition()
    {
        return this.dpApi.triggerAcquisition();
    }

    @Override
    public boolean stopAcquisition()
    {
        this.acquisitionStarted = false;
        return this.dpApi.stopAcquisition();
    }

    @Override
    public int timerAcquisition()
    {
        return this.dpApi.getTimerAcquisition();
    }

    @Override
    public boolean getCoderValues(final ByteBuffer buffer)
    {
        return this.dpApi.getCoderValues(buffer);
    }

    @Override
    public boolean setCoderValues(final ByteBuffer buffer, final int flagCoder)
    {
        return this.dpApi.setCoderValues(buffer, flagCoder);
    }

    @Override
    public boolean updateSettings(final ByteBuffer bufferACQ,
                                  final int offsetACQ,
                                  final int lengthACQ,
                                  final ByteBuffer bufferFTP,
                                  final int offsetFTP,
                                  final int lengthFTP)
    {
        // Both buffers must be direct. bufferFTP may be null, but isDirect is called on bufferACQ
        // without a check. Offsets and lengths are passed on unchecked.
        if (!bufferACQ.isDirect() || ((bufferFTP != null) && !(bufferFTP.isDirect())))
            throw new HALInternalException("Byte Buffer must be direct !");

        return this.dpApi.updateSettings(bufferACQ, offsetACQ, lengthACQ, bufferFTP, offsetFTP, lengthFTP);
    }

    @Override
    public boolean beginStream(final ByteBuffer buffer)
    {
        return this.dpApi.beginStream(buffer);
    }

    @Override
    public boolean endStream()
    {
        return this.dpApi.endStream();
    }

    @Override
    public int updateStream(final int consumed)
    {
        return this.dpApi.updateStream(consumed);
    }

    @Override
    public int checkStream()
    {
        return this.dpApi.checkStream();
    }

    @Override
    public int getFlashTimestamp(final FwGroup group, final int slot)
    {
        // group is dereferenced here, so unlike in openSession it cannot be null.
        return this.dpApi.getFlashTimestamp(group.getIndex(), slot);
    }

    @Override
    public int getFlashVersion(final FwGroup group, final int slot)
    {
        return this.dpApi.getFlashVersion(group.getIndex(), slot);
    }

    @Override
    public int getSlotCountMax(final FwGroup group)
    {
        return this.dpApi.getFlashSlotCountMax(group.getIndex());
    }

    @Override
    public boolean resetCoder(final int resetMask)
    {
        return this.dpApi.resetCoder(resetMask);
    }

    @Override
    public boolean isAcquisitionPaused()
    {
        return this.dpApi.isAcquisitionPaused();
    }

    @Override
    public boolean setAcquisitionPause(final boolean pause)
    {
        return this.dpApi.setAcquisitionPause(pause);
    }

    @Override
    public boolean setAcquisitionPauseResumeFromCoderEnable(final boolean enable)
    {
        return this.dpApi.setAcquisitionPauseResumeFromCoderEnable(enable);
    }

    @Override
    public boolean startStopCoder(final boolean startStop)
    {
        return this.dpApi.startStopCoder(startStop);
    }

    @Override
    public boolean startStopTimer(final boolean startStop)
    {
        return this.dpApi.startStopTimer(startStop);
    }

    @Override
    public boolean monitorStream(final FloatBuffer buffer)
    {
        // No native call is made, and this always returns false.
        return false;
    }

    @Override
    public boolean incrementCoderValue(final int id, final int value)
    {
        return this.dpApi.incrementCoderValue(id, value);
    }

    @Override
    public boolean decrementCoderValue(final int id, final int value)
    {
        return this.dpApi.decrementCoderValue(id, value);
    }

    @Override
    public int getIOGroupCount()
    {
        return this.dpApi.getIOGroupCount();
    }

    @Override
    public String getIOGroupName(final int groupId)
    {
        return this.dpApi.getIOGroupName(groupId);
    }

    @Override
    public int getIOGroupInputCount(final int groupId)
    {
        return this.dpApi.getIOGroupInputCount(groupId);
    }

    @Override
    public int getIOGroupOutputCount(final int groupId)
    {
        return this.dpApi.getIOGroupOutputCount(groupId);
    }

    @Override
    public String getIOGroupInputName(final int groupId, final int inputId)
    {
        return this.dpApi.getIOGroupInputName(groupId, inputId);
    }

    @Override
    public String getIOGroupOutputName(final int groupId, final int outputId)
    {
        return this.dpApi.getIOGroupOutputName(groupId, outputId);
    }

    @Override
    public void setIOGroupOutput(final int groupId, final int outputId, final boolean value)
    {
        this.dpApi.setIOGroupOutput(groupId, outputId, value);
    }

    @Override
    public boolean getIOGroupInput(final int groupId, final int inputId)
    {
        return this.dpApi.getIOGroupInput(groupId, inputId);
    }

    @Override
    public void setIOGroupOutputs(final int groupId, final ByteBuffer buffer, final int flagOutputs)
    {
        this.dpApi.setIOGroupOutputs(groupId, buffer, flagOutputs);
    }

    @Override
    public void getIOGroupInputs(final int groupId, final ByteBuffer buffer)
    {
        this.dpApi.getIOGroupInputs(groupId, buffer);
    }

    @Override
    public boolean enableIODebugSignals(final boolean enable)
    {
        return this.dpApi.enableIODebugSignals(enable);
    }

    /**
     * Only the three calibration ids map to native numbers, 2, 3 and 4. Any other id throws
     * HALInternalException, so the four system-info methods below throw for it instead of
     * returning false. In AEepromBlock.createSystemInfoDataBlock that exception comes before its
     * own availability checks.
     */
    private static int toInt(final SystemInfoId systemInfoId)
    {
        switch (systemInfoId)
        {
            case CalibrationGainConv0:
                return 2;
            case CalibrationGainConv1:
                return 3;
            case CalibrationGainPA:
                return 4;
            default:
                throw new HALInternalException("Invalid System Info Id <" + systemInfoId + ">!");
        }
    }

    @Override
    public boolean isSystemInfoAvailable(final SystemInfoId systemInfoId, final boolean[] available)
    {

        // The native call fills available[0] and returns whether the query itself succeeded.
        return this.dpApi.isSystemInfoAvailable(DataProviderAPI.toInt(systemInfoId), available);
    }

    @Override
    public boolean getSystemInfoSizeMax(final SystemInfoId systemInfoId, final int[] size_max)
    {
        // The maximum size arrives in size_max[0]. AEepromBlock allocates its buffer from this
        // value.
        return this.dpApi.getSystemInfoSizeMax(DataProviderAPI.toInt(systemInfoId), size_max);
    }

    @Override
    public boolean readSystemInfo(final SystemInfoId systemInfoId, final ByteBuffer buffer)
    {
        return this.dpApi.readSystemInfo(DataProviderAPI.toInt(systemInfoId), buffer);
    }

    @Override
    public boolean writeSystemInfo(final SystemInfoId systemInfoId,final ByteBuffer buffer)
    {
        return this.dpApi.writeSystemInfo(DataProviderAPI.toInt(systemInfoId), buffer);
    }

    @Override
    public ByteBuffer computeFir(final boolean modePa, final double sampleFrequency,
                                 final double freqMin, final double freqMax,
                                 final double[] minMaxUsed)
    {
        return this.dpApi.computeFir(modePa, sampleFrequency, freqMin, freqMax, minMaxUsed);
    }

    @Override
    public ByteBuffer convertFir(final ByteBuffer coefficientsFirIn, final int[] factor_fir, final int max_factor_value)
    {
        return this.dpApi.convertFir(coefficientsFirIn, factor_fir, max_factor_value);
    }

    @Override
    public void deleteByteBuffer(final ByteBuffer buffer)
    {
        this.dpApi.deleteByteBuffer(buffer);
    }

    @Override
    public int getFrameSizeMax(final int rbprotectFrameCountLow, final int rbprotectFrameCountMax)
    {
        return this.dpApi.getFrameSizeMax(rbprotectFrameCountLow, rbprotectFrameCountMax);
    }
}
