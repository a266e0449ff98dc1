package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.overwritter.ASalvoOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

/**
 * A conventional salvo whose reception is programmed on channel 0 (the E/R switch routes it).
 */
public class MantisFwStandardSalvoOverwritter extends ASalvoOverwritter {

  public MantisFwStandardSalvoOverwritter(ISalvo salvo) {
    super(salvo);
  }

  @Override
  public ITransducerReception getTransducerReception() {
    return new MantisFwStandardTransducerReceptionOverwriter(this.salvo.getTransducerReception());
  }

}
