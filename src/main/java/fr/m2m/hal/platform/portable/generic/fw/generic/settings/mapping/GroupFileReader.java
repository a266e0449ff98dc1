/*
 * Reads a group description file of name;position;repetition lines into an array indexed by
 * position, skipping empty lines and lines that start with #. For n groups the positions must be
 * exactly 0 to n-1; otherwise construction fails with HALInternalException.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class GroupFileReader
{
    private final SettingsGroup[] settingsGroups;

    public GroupFileReader(String pathToCsvFile)
    {
        List<SettingsGroup> currentList = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(pathToCsvFile)))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                if (!line.isEmpty() && !line.startsWith("#"))
                {
                    currentList.add(createSettingsGroup(line));
                }
            }
        }
        catch (IOException e)
        {
            throw new HALInternalException(e);
        }

        int groupCount = currentList.size();

        if (0 == groupCount)
        {
            throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\". No group found !");
        }

        settingsGroups = new SettingsGroup[groupCount];

        try
        {
            for (SettingsGroup settingsGroup : currentList)
            {
                // Example: three lines with positions 0, 1 and 3 fail here, because index 3 is
                // past a three-slot array.
                settingsGroups[settingsGroup.getPosition()] = settingsGroup;
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\"; Invalid position", e);
        }

        for (int idx = 0; idx < groupCount; idx++)
        {
            // A repeated position leaves another slot empty: positions 0, 2 and 2 overwrite slot 2
            // and leave slot 1 null.
            if (settingsGroups[idx] == null)
            {
                throw new HALInternalException("Invalid group description file \"" + pathToCsvFile + "\"");
            }
        }
    }

    public SettingsGroup[] getGroups()
    {
        return settingsGroups;
    }

    private SettingsGroup createSettingsGroup(String line)
    {
        // StringTokenizer drops empty fields, so a line such as a;;1 has two tokens and is
        // rejected.
        StringTokenizer st = new StringTokenizer(line, ";");

        int nbTokens = st.countTokens();

        if (nbTokens != 3)
        {
            throw new HALInternalException("nbTokens = " + nbTokens + " != 3"); 
        }

        // Lower-cased, so SETTING_DYNAMIC in the file still meets BufferMapper's check for
        // setting_dynamic.
        String groupName = st.nextToken().toLowerCase();
        // A non-numeric position or repetition throws NumberFormatException, which the reader does
        // not wrap.
        Integer position =  Integer.valueOf(st.nextToken());
        Integer repeatition =  Integer.valueOf(st.nextToken());

        return new SettingsGroup(groupName, position, repeatition);
    }
}
