package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.util.List;

/**
 * Source of the buffer layout: the fields of each group and the order and repetition of the
 * groups.
 */
public interface IGroupGenerator
{
    List<MappingGroup> getMappingGroups();

    SettingsGroup[] getSettingsGroups();
}
