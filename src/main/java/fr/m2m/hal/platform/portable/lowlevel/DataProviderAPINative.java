/*
 * Gives Java access to the instrument's native library through one lazily created object.
 * getInstance loads the library and creates that object on the first call, and every native method
 * is an instance method, so none can be reached before the load. The methods cover opening and
 * closing a session, acquisition and pause control, coders and timer, IO group reads and writes,
 * settings upload, the stream cycle, flash slot queries, system info blocks and FIR computation.
 * Data passes both ways through ByteBuffers and, for some results, array parameters. No Java state
 * is kept besides the single instance.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

/**
 * JNI binding of the instrument's DataProvider library (libDataProviderAPI). Group and slot
 * arguments are native indices; buffers are direct. Native errors are thrown as DPAPIException
 * (Gen1 instrument) or DPGen2Exception (Gen2 instrument).
 */
public final class DataProviderAPINative
{
    /**
     * Null until the first getInstance call that loads the library; it is read and written only
     * inside that synchronized method, so every caller gets the same object.
     */
    private static DataProviderAPINative instance;

    /**
     * Private, so the only way to an instance, and hence to any native method, runs through the
     * library load in getInstance.
     */
    private DataProviderAPINative()
    {
    }

    /**
     * Loads the native library on the first call.
     */
    public static synchronized DataProviderAPINative getInstance()
    {
        // The check runs under the class lock, so concurrent first calls load the library once and
        // share one instance.
        if (instance == null)
        {
            // If loading throws, instance is not assigned and stays null, so the next call tries
            // the load again.
            System.loadLibrary("DataProviderAPI");
            instance = new DataProviderAPINative();
        }
        return instance;
    }

    public native boolean isEmulationMode();

    public native boolean openSession();

    public native boolean openSessionFromSlot(int groupIdx, int slot);

    /**
     * @return whether the last open succeeded; its native error code and retry count go in [0]
     */
    public native boolean getLastOpenSessionInfo(int[] lastErrorCode, int[] retry);

    public native boolean isSessionOpened();

    public native void closeSession();

    public native boolean startAcquisition();

    public native boolean triggerAcquisition();

    public native boolean stopAcquisition();

    public native int getTimerAcquisition();

    public native boolean isAcquisitionPaused();

    public native boolean setAcquisitionPause(boolean pause);

    public native boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

    public native boolean getCoderValues(ByteBuffer buffer);

    public native boolean setCoderValues(ByteBuffer buffer, int flagCoder);

    public native boolean resetCoder(int resetMask);

    public native boolean startStopCoder(boolean startStop);

    public native boolean startStopTimer(boolean startStop);

    public native boolean incrementCoderValue(int id, int value);

    public native boolean decrementCoderValue(int id, int value);

    public native boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ, ByteBuffer bufferFTP, int offsetFTP, int lengthFTP);

    public native boolean beginStream(ByteBuffer buffer);

    public native boolean endStream();

    public native int updateStream(int consumed);

    public native int checkStream();

    public native int getFlashVersion(int groupIdx, int slot);

    public native int getFlashTimestamp(int groupIdx, int slot);

    public native int getFlashSlotCountMax(int groupIdx);

    public native int getIOGroupCount();

    public native String getIOGroupName(int groupId);

    public native int getIOGroupInputCount(int groupId);

    public native int getIOGroupOutputCount(int groupId);

    public native String getIOGroupInputName(int groupId, int inputId);

    public native String getIOGroupOutputName(int groupId, int outputId);

    public native void setIOGroupOutput(int groupId, int outputId, boolean value);

    public native boolean getIOGroupInput(int groupId, int inputId);

    public native void setIOGroupOutputs(int groupId, ByteBuffer buffer, int flagOutputs);

    public native void getIOGroupInputs(int groupId, ByteBuffer buffer);

    public native boolean enableIODebugSignals(boolean enable);

    /**
     * The arrays passed to methods like this one are allocated by the caller; native code can
     * write into them but cannot resize them, so each must already hold every slot the native side
     * fills.
     */
    public native boolean isSystemInfoAvailable(int systemInfoId, boolean[] available);

    public native boolean getSystemInfoSizeMax(int systemInfoId, int[] sizeMax);

    public native boolean readSystemInfo(int systemInfoId, ByteBuffer buffer);

    public native boolean writeSystemInfo(int systemInfoId, ByteBuffer buffer);

    public native ByteBuffer computeFir(boolean modePa, double sampleFrequency, double freqMin, double freqMax, double[] minMaxUsed);

    public native ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] factorFir, int maxFactorValue);

    public native void deleteByteBuffer(ByteBuffer buffer);

    public native int getFrameSizeMax(int rbProtectFrameCountLow, int rbProtectFrameCountHigh);

    /**
     * Writes the results of the autotest frame against the tests description into resultsCsvPath.
     */
    public native boolean exportFrameAutoTestResults(ByteBuffer frame, String testsDescriptionCsvPath, String resultsCsvPath);
}
