/*
 * Wraps full settings data so every conventional ISalvo is read through a
 * MantisFwStandardSalvoOverwritter. Phased-array ISalvo entries and salvoes of any other type are
 * kept as given, in source order. MantisFwTFMSettingsGenerator applies this wrapper when a
 * conventional salvo's emission and reception map to different real channels.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter.MantisFwStandardSalvoOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MantisFwTFMDataGenericOverwritter extends AFullSettingsDataGenericOverwritter {
    private final List<ISalvoBase> salvoes = new ArrayList<>();
    
    public MantisFwTFMDataGenericOverwritter(IFullSettingsDataGeneric data) {
        super(data);
        for(ISalvoBase salvoBase: data.getSalvoes()){
            if (salvoBase instanceof ISalvo) {
                if (!salvoBase.getTransducerEmission().isPhasedArray()) {
                    this.salvoes.add(new MantisFwStandardSalvoOverwritter((ISalvo) salvoBase));
                } else {
                    this.salvoes.add(salvoBase);
                }
            } else {
                // Salvoes that are not ISalvo are accepted here and passed through unwrapped.
                salvoes.add(salvoBase);
            }
	}
    }
    
    @Override
    public List<ISalvoBase> getSalvoes() {
	return Collections.unmodifiableList(salvoes);
    }
}
