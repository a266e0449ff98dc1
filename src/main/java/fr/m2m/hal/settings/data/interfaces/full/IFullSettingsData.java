package fr.m2m.hal.settings.data.interfaces.full;

/**
 * Everything a firmware needs for an acquisition.
 */
public interface IFullSettingsData {
}
