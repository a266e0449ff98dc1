package fr.m2m.hal.platform.portable.generic;

/**
 * FIR coefficients as the firmware takes them: integer taps, the multiplier that scales them
 * back, and the band used, in Hz.
 */
public class FIRCoeff
{
    private final int[] coeffs;
    private final int multCoeff;
    private final double freqMin;
    private final double freqMax;

    public FIRCoeff(final int[] coeffs, final int multCoeff, final double freqMin, final double freqMax)
    {
        this.coeffs = coeffs;
        this.multCoeff = multCoeff;
        this.freqMin = freqMin;
        this.freqMax = freqMax;
    }

    public int[] getCoeffs()
    {
        return coeffs;
    }

    public int getMultCoeff()
    {
        return multCoeff;
    }

    /**
     * @return low cut-off frequency used, in Hz
     */
    public double getFreqMin()
    {
        return freqMin;
    }

    /**
     * @return high cut-off frequency used, in Hz
     */
    public double getFreqMax()
    {
        return freqMax;
    }
}
