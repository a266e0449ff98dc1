/*
 * Transducer reception wrapper that maps every channel number to 0, so any channel looked up
 * through it resolves to the same real channel.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.overwritter.ATransducerReceptionOverwritter;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

public class MantisFwStandardTransducerReceptionOverwriter extends ATransducerReceptionOverwritter {

  public MantisFwStandardTransducerReceptionOverwriter(ITransducerReception transducerReception) {
    super(transducerReception);
  }

  @Override
  public int getChannelMapping(int channel) {
    return 0;
  }

}
