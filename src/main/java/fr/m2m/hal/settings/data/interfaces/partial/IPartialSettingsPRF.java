package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A new PRF (MHz) for one salvo.
 */
public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData {

	int getSalvoIdx();
	double getPRF();
}
