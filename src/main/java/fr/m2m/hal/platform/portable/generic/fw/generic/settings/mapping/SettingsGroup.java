package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * One line of groups.csv: a group name, its position in the buffer and its repetition count (-1 =
 * one iteration per timeslot, "setting_dynamic" only).
 */
public class SettingsGroup
{
    private final String name;
    private final int position;
    private final int repeatition;

    public SettingsGroup(final String name, final int position, final int repeatition)
    {
        this.name = name;
        this.position = position;
        this.repeatition = repeatition;
    }

    public String getName()
    {
        return name;
    }

    public int getPosition()
    {
        return position;
    }

    public int getRepeatition()
    {
        return repeatition;
    }
}
