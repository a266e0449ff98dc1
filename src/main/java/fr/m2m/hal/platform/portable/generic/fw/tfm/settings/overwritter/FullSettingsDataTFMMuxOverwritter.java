/*
 * Wraps existing settings data so its salvo list can differ from the original's. The constructor
 * walks the wrapped salvoes once and wraps each TFM salvo in a SalvoTFMMuxOverwritter built with
 * both mux sizes. Every other salvo is kept as is, and getSalvoes serves the rebuilt list in the
 * original order.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.overwritter.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

public class FullSettingsDataTFMMuxOverwritter extends AFullSettingsDataGenericOverwritter {
	
	private final List<ISalvoBase> salvoes = new ArrayList<>();

	public FullSettingsDataTFMMuxOverwritter(final IFullSettingsDataGeneric data, final int chRxMuxRealSize, final int chRxMuxExpectedSize) {
		super(data);
		
		for(final ISalvoBase salvoBase : data.getSalvoes()) {
			if(salvoBase instanceof ISalvoTFM) {
				this.salvoes.add(new SalvoTFMMuxOverwritter((ISalvoTFM) salvoBase, chRxMuxRealSize, chRxMuxExpectedSize));
			} else if(salvoBase instanceof ISalvoInvalid){
				this.salvoes.add(salvoBase);
			} else {
				this.salvoes.add(salvoBase);
			}
		}
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		// Returns the list itself, not a copy, so changes made by a caller show up in later calls.
		return this.salvoes;
	}
}
