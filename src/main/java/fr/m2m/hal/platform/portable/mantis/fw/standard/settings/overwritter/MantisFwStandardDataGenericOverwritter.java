/*
 * Wraps full settings data so each conventional (non phased-array) ISalvo is read through a
 * MantisFwStandardSalvoOverwritter, while phased-array salvoes pass through unchanged. The list is
 * built once in the constructor and getSalvoes returns it read-only.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.implementations.overwritter.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MantisFwStandardDataGenericOverwritter extends AFullSettingsDataGenericOverwritter {

  /**
   * Filled only in the constructor, in the same order as the source salvoes.
   */
  final private List<ISalvoBase> salvoes = new ArrayList<>();

  public MantisFwStandardDataGenericOverwritter(IFullSettingsDataGeneric data) {
    super(data);
    for (ISalvoBase salvoBase: data.getSalvoes()) {
      if (salvoBase instanceof ISalvo) {
        if (!salvoBase.getTransducerEmission().isPhasedArray()) {
          this.salvoes.add(new MantisFwStandardSalvoOverwritter((ISalvo) salvoBase));
        } else {
          this.salvoes.add(salvoBase);
        }
      } else {
        // A salvo that is not an ISalvo makes construction fail, so no wrapper exists with a
        // partial list.
        throw new HALSettingsGeneratorDataInvalidException("Only ISalvo are supported !");
      }
    }
  }

  @Override
  public List<ISalvoBase> getSalvoes() {
    return Collections.unmodifiableList(this.salvoes);
  }

}
