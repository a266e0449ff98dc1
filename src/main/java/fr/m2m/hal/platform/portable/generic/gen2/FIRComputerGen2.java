package fr.m2m.hal.platform.portable.generic.gen2;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.FIRCoeff;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

/**
 * FIR computation specific behavior for gen2 platforms.
 *
 */
public class FIRComputerGen2 implements IFIRComputer
{

  /****************************************************************************/
  /** private fields **/
  /****************************************************************************/

  private final IDataProvider dp;
  private final IPlatformGenericPropertiesGen2 platformProperties;

  /****************************************************************************/
  /** constructor **/
  /****************************************************************************/

  /**
   * Constructor
   * 
   * @param dp data provider to act through
   * @param platformProperties platform properties giving the default cut-off frequencies
   */
  public FIRComputerGen2(IDataProvider dp, IPlatformGenericPropertiesGen2 platformProperties)
  {
    this.dp = dp;
    this.platformProperties = platformProperties;
  }

  /****************************************************************************/
  /** public operations **/
  /****************************************************************************/

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.platform.portable.generic.IFIRComputer#computeFIR(fr.m2m.hal.settings.data.interfaces.ITransducerReception,
   *      fr.m2m.hal.settings.data.interfaces.IFIR)
   */
  @Override
  public FIRCoeff computeFIR(ITransducerReception transducerR, IFIR fir)
  {
    // cache the multiplex mode
    boolean multi = transducerR.isPhasedArray();

    /*
     * Cut-off frequencies depend on the filter
     */
    double freqMin;
    double freqMax;

    // adapt cut-off frequency for the filter mode, multiplex or monoplex
    switch (fir.getFIRMode())
    {
      case FIR_HIGHPASS:
        freqMin = fir.getMinFrequency();
        // Highpass keeps the user's low cut-off and takes the high one from the platform.
        // Phased-array and monoplex defaults are separate values.
        freqMax = multi ? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
        break;
      case FIR_LOWPASS:
        freqMin = multi ? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
        freqMax = fir.getMaxFrequency();
        break;
      case FIR_BANDPASS:
        freqMin = fir.getMinFrequency();
        freqMax = fir.getMaxFrequency();
        break;
      case FIR_DEFAULT:
        freqMin = multi ? platformProperties.getPaFIRFreqMin() : platformProperties.getMonoFIRFreqMin();
        freqMax = multi ? platformProperties.getPaFIRFreqMax() : platformProperties.getMonoFIRFreqMax();
        break;
      case FIR_OFF:
        // With the filter off there is nothing to compute, so null is returned before any timing
        // or provider call.
        return null;
      default:
        throw new HALUnsupportedOperationException(); // FIR mode should
                                                      // always be defined.
    }

    // Timing covers only the coefficient computation, and is logged only when FIR frequency
    // logging is on.
    LogSettings.Chrono c = new LogSettings.Chrono();
    c.start();

    // compute fir coefficients with the low and high cut-off frequencies
    FIRCoeff firCoeff = computeCoeffs_FIR_bande(transducerR.isPhasedArray(), transducerR.getSamplingFrequency(),
        freqMin, freqMax);

    c.stop();
    if (LogSettings.LOG_FIR_FREQUENCY)
    {
      LogSettings.printLn("[FIRGen2] compute time = " + c.getDeltaMsStr());
    }

    return firCoeff;
  }

  /****************************************************************************/
  /** private operations **/
  /****************************************************************************/

  /**
   * Compute band pass FIR coefficient using the data provider. Works with multiplexed and non
   * multiplexed acquisition frequency.
   * 
   * @param modePA PA or monoplex mode
   * @param sampleFrequency frequency used for acquisition
   * @param freqMin low cut-off frequency
   * @param freqMax high cut-off frequency
   * @return the computed coefficients, or null if the computation failed
   * 
   */
  private FIRCoeff computeCoeffs_FIR_bande(boolean modePA, double sampleFrequency, double freqMin, double freqMax)
  {
    if (LogSettings.LOG_FIR_FREQUENCY)
    {
      LogSettings.printLn("---------------------------------------------------");
      LogSettings.printLn("FIR informations:");
      LogSettings.printLn();
      LogSettings.printLn("FIR type = BP");
      LogSettings.printLn("FIR low frequency = " + freqMin + " MHz");
      LogSettings.printLn("FIR high frequency = " + freqMax + " MHz");
      LogSettings.printLn("---------------------------------------------------");
    }

    // compute the FIR coefficients according to acquisition frequency and user
    // cut-off frequencies
    double[] minMaxUsed = new double[2];
    // Cut-offs come in MHz and are scaled to Hz for the provider, e.g. 2.5 MHz becomes 2 500 000
    // Hz. minMaxUsed is filled with the cut-offs actually applied, which are logged in Hz and
    // stored in the result.
    ByteBuffer firDoubleBB =
        dp.computeFir(modePA, sampleFrequency * 1000000.0, freqMin * 1000000.0, freqMax * 1000000.0, minMaxUsed);

    // A failed computation is reported by returning null, not by throwing. No buffer was allocated
    // yet, so there is nothing to free here.
    if (firDoubleBB == null)
    {
      if (LogSettings.LOG_FIR_FREQUENCY)
      {
        LogSettings.printLn("Failed to compute FIR !");
      }
      return null;
    }

    // view the double array as a DoubleBuffer
    firDoubleBB.order(ByteOrder.LITTLE_ENDIAN);
    // The order must be set before asDoubleBuffer(), because the view keeps the byte order the
    // buffer had when it was created.
    DoubleBuffer db = firDoubleBB.asDoubleBuffer();
    if (LogSettings.LOG_FIR_FREQUENCY)
    {
      LogSettings.printLn("Min used = " + minMaxUsed[0] + " Hz");
      LogSettings.printLn("Max used = " + minMaxUsed[1] + " Hz");
      // print the coefficients as double
      StringBuilder sb = new StringBuilder();
      // This loop moves only the view's position. firDoubleBB is still at its start when it is
      // passed to convertFir below.
      while (db.remaining() > 0)
      {
        sb.append(db.get());
        sb.append("; ");
      }
      LogSettings.printLn("FIRCoeff = " + sb.toString());
    }

    // Conversion of computed fir from double to int
    int[] firCoeff = new int[1];
    // convertFir writes the multiplier into firCoeff[0], which is stored in the FIRCoeff as the
    // scale of the integer coefficients.
    ByteBuffer firIntBB = dp.convertFir(firDoubleBB, firCoeff, 0x7fff);

    // convert the int array to an IntBuffer
    firIntBB.order(ByteOrder.LITTLE_ENDIAN);
    IntBuffer ib = firIntBB.asIntBuffer();
    if (LogSettings.LOG_FIR_FREQUENCY)
    {
      LogSettings.printLn("Fir mult = " + firCoeff[0]);
      // print the coefficients as ints
      StringBuilder sb = new StringBuilder();
      while (ib.remaining() > 0)
      {
        sb.append(ib.get());
        sb.append("; ");
      }
      LogSettings.printLn("FIRCoeff = " + sb.toString());
    }

    // copy the converted coefficients into an int array
    int[] coeff = new int[ib.capacity()];
    // With logging on, the loop above has drained ib. Without this rewind, get(coeff) would throw
    // BufferUnderflowException.
    ib.rewind();
    ib.get(coeff);

    // clean
    dp.deleteByteBuffer(firDoubleBB);
    dp.deleteByteBuffer(firIntBB);

    return new FIRCoeff(coeff, firCoeff[0], minMaxUsed[0], minMaxUsed[1]);
  }

}
