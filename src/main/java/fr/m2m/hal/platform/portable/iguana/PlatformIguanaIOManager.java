/*
 * Exposes the data provider's grouped digital inputs and outputs through the IIOManager interface
 * by forwarding every call with its arguments unchanged. Groups are addressed by index, and each
 * input or output by an index inside its group. No state is kept beyond the provider reference, so
 * range checks and hardware access are left to the provider. PlatformIguana creates one lazily and
 * reuses it.
 */
package fr.m2m.hal.platform.portable.iguana;

import fr.m2m.hal.IIOManager;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * @see IIOManager
 *
 */
public class PlatformIguanaIOManager implements IIOManager
{
  /**
   * Single target of all queries and output writes, fixed at construction.
   */
  private final IDataProvider dataProvider;

  /**
   * Constructor
   * 
   * @param dataProvider data provider
   */
  public PlatformIguanaIOManager(IDataProvider dataProvider)
  {
    this.dataProvider = dataProvider;
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOGroupCount()
   */
  public int getIOGroupCount()
  {
    return dataProvider.getIOGroupCount();
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOGroupName(int)
   */
  public String getIOGroupName(int groupIdx)
  {
    return dataProvider.getIOGroupName(groupIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOInputCount(int)
   */
  public int getIOInputCount(int groupIdx)
  {
    // Counts are per group, so inputIdx and outputIdx in the name and state methods index within
    // the group chosen by groupIdx.
    return dataProvider.getIOGroupInputCount(groupIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOOutputCount(int)
   */
  public int getIOOutputCount(int groupIdx)
  {
    return dataProvider.getIOGroupOutputCount(groupIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOInputName(int, int)
   */
  public String getIOInputName(int groupIdx, int inputIdx)
  {
    return dataProvider.getIOGroupInputName(groupIdx, inputIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOOutputName(int, int)
   */
  public String getIOOutputName(int groupIdx, int outputIdx)
  {
    return dataProvider.getIOGroupOutputName(groupIdx, outputIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#getIOInputState(int, int)
   */
  public boolean getIOInputState(int groupIdx, int inputIdx)
  {
    return dataProvider.getIOGroupInput(groupIdx, inputIdx);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#setIOOutputState(int, int, boolean)
   */
  public void setIOOutputState(int groupIdx, int outputIdx, boolean state)
  {
    // Only writes the output; this class offers no read-back of output state.
    dataProvider.setIOGroupOutput(groupIdx, outputIdx, state);
  }

  /**
   * ${@inheritDoc}
   * 
   * @see fr.m2m.hal.IIOManager#enableIODebugSignals(boolean)
   */
  public boolean enableIODebugSignals(boolean enable)
  {
    // The provider's boolean result is returned as is.
    return dataProvider.enableIODebugSignals(enable);
  }

}
