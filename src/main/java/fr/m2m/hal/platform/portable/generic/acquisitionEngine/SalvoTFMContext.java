/*
 * Turns a salvo's TFM settings into native high-performance processing contexts. The constructor
 * copies gains, filter coefficients and echo-dynamic flags. If any TCG curves exist, it builds a
 * TCG context from them. It then creates the working TFM context, passing it the TCG id, which is
 * 0 when there are no curves. processTFM runs frames through that working context by id. dispose
 * frees both contexts and resets the ids to 0, so later calls to dispose or exportContext do
 * nothing.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.tools.tfm.ITFMDigitalGains;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.EFilterMode;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeAlgo;
import fr.m2m.hal.settings.data.interfaces.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.ITCGPoint;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SalvoTFMContext implements ISalvoContext {
  /**
   * Native handle, 0 when absent or released. processTFM and exportContext use it, and dispose
   * clears it.
   */
  private long workingTFMContextId;
  private long tcgContextId;

  private int salvoId;

  private final ETfmEnvelopeMode envelopeMode;
  private final ETfmEnvelopeAlgo envelopeAlgo;
  private final float[] envelopeFilterCoef;
  private final float[] filterCoef;

  private final int pixelXCount;
  private final int pixelYCount;
  private final int tcgFirstColumn;
  private final List<ITCGCurve> tcgCurves;
  private final double gainNum;

  private int echoDynMode=0;
  private EFilterMode filterMode=EFilterMode.OFF;
  private boolean echoDynXEnabled=false;
  private boolean echoDynZEnabled=false;
  private boolean pixelDataEnabled=false;

  public SalvoTFMContext(int salvoId, ISalvoTFM src, IFirmwareGenericSupport currentFwSupport) {
    this.salvoId = salvoId;
    // Always FIR, whatever the source settings hold.
    this.envelopeAlgo = ETfmEnvelopeAlgo.FIR;

    // envelopeFilter
    this.envelopeMode = src.getEnvelopeMode();
    // Double coefficients are narrowed to float for the native call.
    List<Double> envCoefs = src.getEnvelopeFilterCoef();
    this.envelopeFilterCoef = new float[envCoefs.size()];
    for(int i=0; i<this.envelopeFilterCoef.length;i++){
      this.envelopeFilterCoef[i]=envCoefs.get(i).floatValue();
    }

    this.pixelXCount = src.getPixelXCount();
    this.pixelYCount = src.getPixelYCount();
    this.tcgFirstColumn = src.getTCGFirstColumn();
    this.tcgCurves = src.getTCGCurves();

    this.filterMode = src.getFilterMode();

    List<Double> hpCoefs = src.getColummHighPassFilterCoeff();
    this.filterCoef = new float[hpCoefs.size()];
    for(int i=0; i<this.filterCoef.length;i++){
      this.filterCoef[i]=hpCoefs.get(i).floatValue();
    }

    // The firmware tools derive the post-processing gain from the analog gain, the two numeric
    // gains, and the boost and PCI flags; only that gain is kept.
    ITFMDigitalGains digitalGains =
        currentFwSupport
            .getFwTools()
            .asFwTFMTools()
            .computeTFMDigitalGains(
                src.getAnalogicGainOnElementaryChannel(),
                src.getFirstNumericGainOnSum(),
                src.getSecondNumericGainOnSum(),
                src.isBoostEnabled(),
                src.isPCIEnabled());
    this.gainNum = digitalGains.getPostProcessingGain();

    // The assignment stores the flag. X sets bit 0, Z bit 1 and pixel data bit 2, so all give 7.
    if(echoDynXEnabled = src.isEchoDynXEnabled()) this.echoDynMode |= (1);
    if(echoDynZEnabled = src.isEchoDynZEnabled()) this.echoDynMode |= (1<<1);
    if(pixelDataEnabled = src.isPixelDataEnabled()) this.echoDynMode |= (1<<2);

    if (this.tcgCurves.size() > 0) {
      this.tcgContextId = HighPerformanceDataProcessing.HPDP_CreateTCGContext(this.tcgFirstColumn, this.tcgCurves.size(), src.getDt());
      for (int i = 0; i < this.tcgCurves.size(); i++) {
        ITCGCurve curve = this.tcgCurves.get(i);
        int nbPts = curve.getPoints().size();
        // Each point takes 16 bytes as two doubles, gain then time, in native byte order for the
        // native reader.
        ByteBuffer bbPts = NativeMethods.BufferAllocate(16 * nbPts, false);
        bbPts.order(ByteOrder.nativeOrder());
        for (int j = 0; j < curve.getPoints().size(); j++) {
          ITCGPoint pt = curve.getPoints().get(j);
          bbPts.putDouble(pt.getGain());
          // Times are stored relative to the curve's first point. For example, points at 10, 12
          // and 15 are stored as 0, 2 and 5.
          bbPts.putDouble(pt.getTime() - curve.getPoints().get(0).getTime());
        }
        HighPerformanceDataProcessing.HPDP_SetTCGContextCurve(this.tcgContextId, i, curve.getGainOffset(), curve.getPoints().size(), bbPts);
        // The buffer is released right after the curve is set.
        NativeMethods.BufferRelease(bbPts);
      }
    }
    // Enum ordinals are passed, so reordering those enums changes what the native side receives.
    this.workingTFMContextId = HighPerformanceDataProcessing.HPDP_CreateWorkingTFMContext(
        this.pixelXCount, this.pixelYCount,
        this.envelopeMode.ordinal(), this.envelopeAlgo.ordinal(), this.envelopeFilterCoef,
        this.filterMode.ordinal(), this.filterCoef,
        echoDynMode, this.gainNum,
        this.tcgContextId);
  }

  public void processTFM(ByteBuffer tfmSrc, int offsetTfmSrc, ByteBuffer tfmDst, int offsetTfmDst) {
    HighPerformanceDataProcessing.HPDP_ProcessTFM(this.workingTFMContextId, tfmSrc, offsetTfmSrc, tfmDst, offsetTfmDst);
  }

  /**
   * Resetting each id to 0 makes a repeated dispose skip the native delete.
   */
  public void dispose() {
    if (this.tcgContextId != 0) {
      HighPerformanceDataProcessing.HPDP_DeleteTCGContext(this.tcgContextId);
      this.tcgContextId = 0;
    }
    if (this.workingTFMContextId != 0) {
      HighPerformanceDataProcessing.HPDP_DeleteWorkingContext(this.workingTFMContextId);
      this.workingTFMContextId = 0;
    }
  }

  @Override
  public boolean exportContext(String rootDir, String prefixId) {
    if (this.workingTFMContextId != 0) {
      // rootDir is concatenated directly, so it needs its own trailing separator. For example,
      // "/tmp/", "A", id 42 and salvo 3 give /tmp/HPDP_A_42_salvoId_3.log.
      String file = rootDir + "HPDP_" + prefixId + "_" + this.workingTFMContextId + "_salvoId_" + salvoId + ".log";
      LogSettings.printLn(file);
      boolean ret = HighPerformanceDataProcessing.HPDP_ExportWorkingTFMContext(this.workingTFMContextId, file);
      LogSettings.printLn(file + " [" + (ret ? "SUCCESS" : "FAILED") + "]");
      return ret;
    }
    // With no working context there is nothing to export, which counts as success.
    return true;
  }

  @Override
  public int getSalvoId() {
    return salvoId;
  }

  @Override
  public int getPixelXCount() {
    return this.pixelXCount;
  }

  @Override
  public int getPixelZCount() {
    // The Z count is the Y pixel count taken from the source.
    return this.pixelYCount;
  }

  @Override
  public boolean isEchoDynXEnabled() {
    return echoDynXEnabled;
  }

  @Override
  public boolean isEchoDynZEnabled() {
    return echoDynZEnabled;
  }

  @Override
  public boolean isPixelDataEnabled() {
    return pixelDataEnabled;
  }
}
