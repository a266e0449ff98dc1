package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.Set;

public abstract class AGenericPlatformTools implements IPlatformTools {

    private final boolean isEmu;
    private final int countOfPAChannelMax;
    private final int countOfPAChannelReceptionMax;
    private final int countOfPAChannelEmissionMax;
    private final IFIRComputer firComputer;

    protected AGenericPlatformTools(final boolean isEmu,
                                    final int countOfPAChannelMax, final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax,
                                    final IFIRComputer firComputer) {
        this.isEmu = isEmu;
        this.countOfPAChannelMax = countOfPAChannelMax;
        this.countOfPAChannelReceptionMax = countOfPAChannelReceptionMax;
        this.countOfPAChannelEmissionMax = countOfPAChannelEmissionMax;
        this.firComputer = firComputer;

        // Each of the reception and emission maxima must divide the total channel count, so
        // channels fold evenly onto the multiplexed PA channels. A zero maximum throws
        // ArithmeticException here instead of HALInternalException.
        if (countOfPAChannelMax % countOfPAChannelReceptionMax != 0 || countOfPAChannelMax % countOfPAChannelEmissionMax != 0) {
            throw new HALInternalException("PA Channel Max/R/E count not supported !");
        }
    }

    /**
     * Compute FIR frequency min and max.
     *
     * @param transducerCentralFrequency in MHz
     * @param tofd                       if ToFD, use a lower minimum frequency
     * @return frequency min and max in MHz
     */
    public double[] computeDefaultFIRFreqMinMax(final double transducerCentralFrequency, final boolean tofd) {
        final double[] freqMinMax = new double[2];
        // A lower bound of a fifth instead of half of the central frequency. For 5 MHz this gives
        // 1.0 to 10 MHz with ToFD and 2.5 to 10 MHz otherwise.
        freqMinMax[0] = transducerCentralFrequency / (tofd ? 5.0d:2.0d);
        freqMinMax[1] = transducerCentralFrequency * 2.0d;
        return freqMinMax;
    }

    /**
     * Return true if IFIR is a correct.
     *
     * @param transducerR TransducerReception connected
     * @param fir         IFIR representing values to set FIR
     * @return true if values of IFIR are correct. It is impossible to use FIR behavior otherwise
     */
    public boolean isFIRFreqMinMaxValid(final ITransducerReception transducerR, final IFIR fir) {
        return this.firComputer.computeFIR(transducerR, fir) != null;
    }

    /**
     * Compute transducer central frequency.
     *
     * @param pulseWidth pulse width in ns
     * @return frequency in MHz
     */
    public double computeCentralFrequency(final double pulseWidth) {
        // The pulse is half a period, so the period is 2 * pulseWidth ns and 1000 / period gives
        // MHz. For example, 100 ns gives 5 MHz. A zero width gives Infinity.
        return (1000.0d) / pulseWidth / 2.0d;
    }

    /**
     * Compute pulse width.
     *
     * @param centralFrequency central frequency  in MHz
     * @return pulse width in ns
     */
    public double computePulseWidth(final double centralFrequency) {
        // pulse width is half a period
        return (1000.0d) / centralFrequency / 2.0d;
    }

    /**
     * Compute sample count for digitizer.
     *
     * @param samplingFrequency frequency in MHz
     * @param depth             in mm
     * @return Number of samples
     */
    @Override
    public int computeDigitSampleCount(final double samplingFrequency, final double depth) {
        // The +1 counts the sample at depth zero as well as the last one. For example, depth 10 at
        // 100 MHz gives 1001 samples.
        return (int) Math.round(depth * samplingFrequency) + 1;
    }

    /**
     * Allocate buffer.
     *
     * @param capacity buffer's capacity in bytes
     * @return allocated buffer
     */
    public ByteBuffer allocateBuffer(final int capacity) {
        return NativeMethods.BufferAllocate(capacity,!this.isEmu);
    }

    /**
     * Release buffer.
     *
     * @param buffer buffer to release
     */
    public void releaseBuffer(final ByteBuffer buffer) {
        NativeMethods.BufferRelease(buffer);
    }

    public boolean checkAperture(final Set<Integer> channelEmission, final Set<Integer> channelReception) {
        // An empty set or one larger than the total PA channel count is rejected before any
        // multiplexing check.
        if ((channelEmission.isEmpty()) || (channelEmission.size() > this.countOfPAChannelMax)) return false;
        if ((channelReception.isEmpty()) || (channelReception.size() > this.countOfPAChannelMax)) return false;

        // The mux check runs only when the side has fewer PA channels than the total. Channels
        // congruent modulo that count share a PA channel. With 32 of 64, channels 3 and 35
        // collide.
        if ((this.countOfPAChannelReceptionMax < this.countOfPAChannelMax) && (!checkMux(this.countOfPAChannelReceptionMax, this.countOfPAChannelReceptionMax, channelReception))) return false;
        if ((this.countOfPAChannelEmissionMax < this.countOfPAChannelMax) && (!checkMux(this.countOfPAChannelEmissionMax, this.countOfPAChannelEmissionMax, channelEmission))) return false;

        return true;
    }

    // Returns false if two channels map to the same multiplexed PA channel
    private static boolean checkMux(final int chMuxCount, final int modulo, final Set<Integer> channels) {
        // Channel numbers must be non-negative. A negative number gives a negative index and
        // throws ArrayIndexOutOfBoundsException.
        final boolean[] chUsed = new boolean[chMuxCount];
        for (final int ch : channels) {
            final int chMux = ch % modulo;
            if (chUsed[chMux]) return false;
            chUsed[chMux] = true;
        }
        return true;
    }

}
