package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A part of the settings changed while acquiring.
 */
public interface IPartialSettingsGeneratorData {
}
