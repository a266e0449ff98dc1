package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * A buffer mapper rebuilt when the groups are read again or the timeslot count changes.
 */
public interface IBufferMapperSupport extends IBufferMapper
{
    void updateGroups();

    void initializeWithDefaultValues(int timeslotCount);
}
