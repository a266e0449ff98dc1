/*
 * Wraps another IDataProvider and forwards each method shown to it unchanged, returning the
 * delegate's result as is. Acquisition control, coder, I/O group, settings, pause and timer calls
 * first call LogSettings.printLn, some of them with a label and the argument value. Session,
 * stream, flash, system-info, FIR and frame-size calls pass straight through with no such call.
 * The wrapper keeps no state besides the delegate, so session and acquisition state live wholly in
 * the wrapped provider.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The wrapper depends only on the interface, so it can wrap any IDataProvider, including another
 * wrapper.
 */
public class DataProviderLogWrapper implements IDataProvider {

    /**
     * This is the delegate that receives every call; it is set once in the constructor and never
     * replaced.
     */
    private final IDataProvider dp;

    /**
     * The provider is stored without a check, so a null argument only surfaces when the first
     * method is called.
     */
    public DataProviderLogWrapper(final IDataProvider dataProvider) {
        this.dp = dataProvider;
    }

    @Override
    public EDPCSessionError openSession() {
        // Session errors are not printed here; the delegate's EDPCSessionError code, including any
        // failure value, reaches the caller unchanged.
        return dp.openSession();
    }

    @Override
    public EDPCSessionError openSession(FwGroup dpcFwGroupId, int dpcSlotId) {
        return dp.openSession(dpcFwGroupId, dpcSlotId);
    }

    @Override
    public boolean isSessionOpened() {
        return dp.isSessionOpened();
    }

    @Override
    public void closeSession() {
        dp.closeSession();
    }

    @Override
    public boolean startAcquisition() {
        // The print call runs before delegation, so it happens even when the delegated call then
        // returns false or throws.
        LogSettings.printLn();
        return dp.startAcquisition();
    }

    @Override
    public boolean triggerAcquisition() {
        LogSettings.printLn();
        return dp.triggerAcquisition();
    }

    @Override
    public boolean stopAcquisition() {
        LogSettings.printLn();
        return dp.stopAcquisition();
    }

    @Override
    public int timerAcquisition() {
        // Unlike start, trigger and stop, this acquisition call is forwarded with no print call.
        return dp.timerAcquisition();
    }

    @Override
    public boolean getCoderValues(ByteBuffer buffer) {
        LogSettings.printLn();
        // The wrapper neither reads nor moves the buffer, so whatever the delegate writes into it
        // is what the caller sees.
        return dp.getCoderValues(buffer);
    }

    @Override
    public boolean setCoderValues(ByteBuffer buffer, int flagCoder) {
        LogSettings.printLn();
        return dp.setCoderValues(buffer, flagCoder);
    }

    @Override
    public int getIOGroupCount() {
        LogSettings.printLn();
        return dp.getIOGroupCount();
    }

    @Override
    public String getIOGroupName(int iogId) {
        LogSettings.printLn();
        return dp.getIOGroupName(iogId);
    }

    @Override
    public int getIOGroupInputCount(int iogId) {
        LogSettings.printLn();
        return dp.getIOGroupInputCount(iogId);
    }

    @Override
    public int getIOGroupOutputCount(int iogId) {
        LogSettings.printLn();
        return dp.getIOGroupOutputCount(iogId);
    }

    @Override
    public String getIOGroupInputName(int iogId, int iId) {
        LogSettings.printLn();
        return dp.getIOGroupInputName(iogId, iId);
    }

    @Override
    public String getIOGroupOutputName(int iogId, int oId) {
        LogSettings.printLn();
        return dp.getIOGroupOutputName(iogId, oId);
    }

    @Override
    public void setIOGroupOutput(int iogId, int oId, boolean value) {
        LogSettings.printLn();
        // This method returns void, so an exception from the delegate is the only failure the
        // caller can observe.
        dp.setIOGroupOutput(iogId, oId, value);
    }

    @Override
    public boolean getIOGroupInput(int iogId, int iId) {
        LogSettings.printLn();
        return dp.getIOGroupInput(iogId, iId);
    }

    @Override
    public void setIOGroupOutputs(int iogId, ByteBuffer list, int count) {
        LogSettings.printLn();
        dp.setIOGroupOutputs(iogId, list, count);
    }

    @Override
    public void getIOGroupInputs(int iogId, ByteBuffer buffer) {
        LogSettings.printLn();
        dp.getIOGroupInputs(iogId, buffer);
    }

    @Override
    public boolean enableIODebugSignals(boolean enable) {
        LogSettings.printLn();
        return dp.enableIODebugSignals(enable);
    }

    @Override
    public boolean updateSettings(ByteBuffer bufferACQ, int offsetACQ, int lengthACQ,
            ByteBuffer bufferFTP, int offsetFTP, int lengthFTP) {
        LogSettings.printLn();
        // Offsets and lengths are forwarded with no range check here, so any validation is left to
        // the delegate.
        return dp.updateSettings(bufferACQ, offsetACQ, lengthACQ, bufferFTP, offsetFTP, lengthFTP);
    }

    @Override
    public boolean beginStream(ByteBuffer buffer) {
        // The streaming calls (begin, update, check, end and monitor) all pass through with no
        // print call.
        return dp.beginStream(buffer);
    }

    @Override
    public boolean endStream() {
        return dp.endStream();
    }

    @Override
    public int updateStream(int framePerBuffer) {
        return dp.updateStream(framePerBuffer);
    }

    @Override
    public int checkStream() {
        return dp.checkStream();
    }

    @Override
    public int getFlashTimestamp(FwGroup dpcFwGroupId, int dpcSlotId) {
        return dp.getFlashTimestamp(dpcFwGroupId, dpcSlotId);
    }

    @Override
    public int getFlashVersion(FwGroup dpcFwGroupId, int dpcSlotId) {
        return dp.getFlashVersion(dpcFwGroupId, dpcSlotId);
    }

    @Override
    public int getSlotCountMax(FwGroup dpcFwGroupId) {
        return dp.getSlotCountMax(dpcFwGroupId);
    }

    @Override
    public boolean resetCoder(int flag) {

        // Unlike the bare printLn calls above, this one gets a label and the mask's decimal value;
        // for example, flag 6 gives "resetMask=6".
        LogSettings.printLn("resetMask=" + flag);
        return dp.resetCoder(flag);
    }

    @Override
    public boolean isAcquisitionPaused() {
        return dp.isAcquisitionPaused();
    }

    @Override
    public boolean setAcquisitionPause(boolean enable) {
        // The flag is printed as "pause=true" or "pause=false" before the delegate is asked to
        // change the pause state.
        LogSettings.printLn("pause=" + enable);
        return dp.setAcquisitionPause(enable);
    }

    @Override
    public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable) {
        LogSettings.printLn("enable=" + enable);
        return dp.setAcquisitionPauseResumeFromCoderEnable(enable);
    }

    @Override
    public boolean startStopCoder(boolean startStop) {
        // The same "startStop=" label is used in startStopTimer below, so the two calls print
        // identical text for the same flag.
        LogSettings.printLn("startStop=" + startStop);

        return dp.startStopCoder(startStop);
    }

    @Override
    public boolean startStopTimer(boolean startStop) {
        LogSettings.printLn("startStop=" + startStop);
        return dp.startStopTimer(startStop);
    }

    @Override
    public boolean monitorStream(FloatBuffer buffer) {
        return dp.monitorStream(buffer);
    }

    @Override
    public boolean incrementCoderValue(int id, int value) {
        // Only a bare printLn runs here; id and value are not included in what is printed.
        LogSettings.printLn();
        return dp.incrementCoderValue(id, value);
    }

    @Override
    public boolean decrementCoderValue(int id, int value) {
        LogSettings.printLn();
        return dp.decrementCoderValue(id, value);
    }

    @Override
    public boolean isAcquisitionStarted() {
        LogSettings.printLn();
        return dp.isAcquisitionStarted();
    }

    @Override
    public boolean useEmulation() {
        // FlashDescriptorService reads the emulation flag through this method when the wrapper is
        // the provider it was given.
        return dp.useEmulation();
    }

    @Override
    public boolean isSystemInfoAvailable(SystemInfoId systemInfoId, boolean[] available) {
        // The out array is passed by reference, so anything the delegate stores in it is visible
        // to the caller.
        return dp.isSystemInfoAvailable(systemInfoId, available);
    }

    @Override
    public boolean getSystemInfoSizeMax(SystemInfoId systemInfoId, int[] size_max) {
        return dp.getSystemInfoSizeMax(systemInfoId, size_max);
    }

    @Override
    public boolean readSystemInfo(SystemInfoId systemInfoId, ByteBuffer data) {
        return dp.readSystemInfo(systemInfoId, data);
    }

    @Override
    public boolean writeSystemInfo(SystemInfoId systemInfoId, ByteBuffer data) {
        return dp.writeSystemInfo(systemInfoId, data);
    }

    @Override
    public ByteBuffer computeFir(boolean phaseAmplifying, double freqSampling, double freqCut,
            double freqAtt, double[] fir_values) {
        // The FIR buffer comes straight from the delegate; deleteByteBuffer below forwards to that
        // same delegate.
        return dp.computeFir(phaseAmplifying, freqSampling, freqCut, freqAtt, fir_values);
    }

    @Override
    public ByteBuffer convertFir(ByteBuffer coefficientsFirIn, int[] flattop_window_array_factor,
            int flattop_window_max_factor_value) {
        return dp.convertFir(coefficientsFirIn, flattop_window_array_factor,
                flattop_window_max_factor_value);
    }

    @Override
    public void deleteByteBuffer(ByteBuffer buffer) {
        dp.deleteByteBuffer(buffer);
    }

    @Override
    public int getFrameSizeMax(int frameCountLow, int frameCountHigh) {
        // The frame-count bounds are forwarded unchanged with no ordering check.
        return dp.getFrameSizeMax(frameCountLow, frameCountHigh);
    }

}
