/*
 * Carries replacement emission and reception transducers, together with a PRF in MHz, for a change
 * made while acquiring.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

/**
 * New transducers and PRF (MHz).
 */
public interface IPartialSettingsUT extends IPartialSettingsGeneratorData {

	double getPRF();
	ITransducerEmission getTransducerEmission();
	ITransducerReception getTransducerReception();
}
