package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Settings id and frame version that the frames carry.
 */
public interface IChunkFrameIdSetter
{
    void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId);

    void set_staticParam_frame_version(short frameVersion);
}
