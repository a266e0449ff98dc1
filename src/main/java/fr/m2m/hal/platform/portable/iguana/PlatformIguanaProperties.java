package fr.m2m.hal.platform.portable.iguana;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGenericPropertiesGen2;

/**
 * Portable platform properties.
 *
 */
public class PlatformIguanaProperties extends PlatformGenericPropertiesGen2
{

  /****************************************************************************/
  /** constructor **/
  /****************************************************************************/

  /**
   * Constructor
   * 
   * @param enumMuxUS mux device settings
   * @param useEmulation emulation or real
   */
  public PlatformIguanaProperties(EnumMuxUS enumMuxUS, boolean useEmulation)
  {
    // The parent takes the emulation flag first, which is the reverse of this constructor's
    // parameter order.
    super(useEmulation, enumMuxUS);
  }

  /****************************************************************************/
  /** public operations **/
  /****************************************************************************/

  /**
   * Tells whether the given reception and emission channels have converter cross talk.
   * 
   * @param rxCh reception channel
   * @param txCh emission channel
   * @return true for the channel pairs 1/2 and 3/4
   */
  public boolean hasConvCrossTalk(int rxCh, int txCh)
  {
    // The relation is symmetric and only covers the pairs 1/2 and 3/4. For example, (1,2) and
    // (2,1) are true, while (1,3) and (2,3) are false.
    return (((rxCh == 1) && (txCh == 2)) || ((rxCh == 2) && (txCh == 1)) || ((rxCh == 3) && (txCh == 4)) || ((rxCh == 4)
        && (txCh == 3)));
  }

  public EnumPlatform getPlatform()
  {
    // This must agree with PlatformIguana.getPlatform.
    return useEmulation() ? EnumPlatform.IGUANA_EMU : EnumPlatform.IGUANA;
  }

  /**
   * Return the temperature cut of sensor, in °C.
   *
   * @param revision revision of the card
   * @return the temperature cut, in °C
   */
  @Override
  protected double convertTemperatureCutSensorRevision(int revision)
  {
    // Only revision 0 is known, with an 80 °C cut. Any other revision throws
    // HALUnsupportedOperationException.
    double value;
    switch (revision)
    {
      case 0:
        value = 80.0;
        break;
      default:
        throw new HALUnsupportedOperationException();
    }
    return value;
  }

}
