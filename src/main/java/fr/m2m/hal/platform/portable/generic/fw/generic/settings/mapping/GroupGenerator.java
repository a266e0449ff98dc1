/*
 * Builds the buffer layout from two CSV files. Settings lines are parsed into Mapping objects and
 * gathered by group name into MappingGroup objects, while group placement comes from
 * GroupFileReader on the groups file. Nothing is cached, so edits to either file show up on the
 * next call.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the layout from a firmware's groups.csv and settings.csv, again on each call. A line of
 * settings.csv is group;name;offsetInBytes;offsetInBits;nbBits;type;default ('#' comments and
 * blank lines skipped; numbers decimal or 0x hexadecimal; a Float default is a decimal number).
 */
public class GroupGenerator implements IGroupGenerator
{
    private final File groupsCsv;
    private final File settingsCsv;

    public GroupGenerator(final File groupsCsv, final File settingsCsv)
    {
        this.groupsCsv = groupsCsv;
        this.settingsCsv = settingsCsv;
    }

    @Override
    public List<MappingGroup> getMappingGroups()
    {
        // LinkedHashMap keeps groups in order of first appearance, and the returned list follows
        // that order.
        final Map<String, MappingGroup> mappingGroups = new LinkedHashMap<>();
        // Declared outside the try so the error message can quote the line that failed.
        String line = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(settingsCsv)))
        {
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().isEmpty() || line.startsWith("#"))
                {
                    continue;
                }

                // split drops trailing empty tokens, so a line ending in an empty default yields 6
                // tokens and is refused.
                final String[] tokens = line.split(";");

                if (tokens.length != 7)
                {
                    throw new HALInternalException("nbTokens = " + tokens.length + " != 7");
                }

                final SettingType type = SettingType.valueOf(tokens[5].trim());
                // Long.decode lets an unsigned hex default such as 0xFFFFFFFF parse, and intValue
                // wraps it to -1; a Float default is kept as its raw bits.
                final int defaultValue = (type == SettingType.Float) ? Float.floatToIntBits(Float.parseFloat(tokens[6]))
                                                                     : Long.decode(tokens[6].trim()).intValue();

                // Group names are trimmed and lower-cased, so differently cased names share one
                // group; a name repeated inside a group throws from MappingGroup.add.
                mappingGroups.computeIfAbsent(tokens[0].trim().toLowerCase(), MappingGroup::new)
                             .add(new Mapping(tokens[1].trim(), Integer.decode(tokens[2].trim()), Integer.parseInt(tokens[3].trim()),
                                              Integer.parseInt(tokens[4].trim()), type, defaultValue));
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Catching RuntimeException too turns a bad number, an unknown type or a duplicate
            // name into one HALInternalException naming the file and the line.
            throw new HALInternalException("Invalid settings description file \"" + settingsCsv + "\" at line: " + line, e);
        }

        return new ArrayList<>(mappingGroups.values());
    }

    @Override
    public SettingsGroup[] getSettingsGroups()
    {
        return new GroupFileReader(groupsCsv.getAbsolutePath()).getGroups();
    }
}
