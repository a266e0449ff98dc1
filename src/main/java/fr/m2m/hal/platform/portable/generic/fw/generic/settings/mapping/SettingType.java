package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * How a settings field is read: its bounds and its export.
 */
public enum SettingType
{
    Signed,
    Unsigned,
    Flags,
    Float
}
