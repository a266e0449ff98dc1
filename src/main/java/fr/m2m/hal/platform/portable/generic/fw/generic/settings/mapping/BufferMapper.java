/*
 * Lays out parameter groups one after another in a single direct byte buffer and reads, writes and
 * exports the bit fields inside it by parameter name. The constructor walks the settings groups in
 * their given order and pairs each with the mapping group of the same name. It gives each pair a
 * start offset and a repeat count, then sizes and pads the buffer and fills it with defaults. Each
 * accessor resolves a name to its group through groupFromParamName, then to its Mapping, and
 * computes a byte position from the group start, the iteration and the field offset before calling
 * BufferIO. The text, CSV and binary exports read this same buffer through those accessors.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map the buffer structure, operator for IO (size, export)
 *
 */
public class BufferMapper implements IBufferMapper
{
    /**
     * Wraps the direct buffer allocated in the constructor; field reads and writes go through it
     * at absolute byte positions.
     */
    private final BufferIO buffer;

    /** Tableau contenant les différents groupes de paramètres */
    private final Group[] groups;
    /** Size (in bytes) of the settings area */
    private final int settingsSize;

    /** Offset and size (in bytes) of the extra-settings area */
    private final int extraSettingsOffset;
    private final int extraSettingsSize;

    /**
     * Number of timeslots, used as the repeat count of the setting_dynamic group when its settings
     * repetition is -1.
     */
    private final int nbTimeslot;

    /** Local map to search a group from a parameter name */
    private final Map<String, Group> groupFromParamName = new HashMap<>();
    
    /**
     * Builds a mapper without an extra-settings area: an offset and size of 0 add no gap and no
     * bytes to the buffer size.
     */
    public BufferMapper(List<MappingGroup> mappingGroups, SettingsGroup[] settingsGroups, int nbTimeslot, int settingsBuffPaddingInBytes)
    {
        this(mappingGroups, settingsGroups, nbTimeslot, settingsBuffPaddingInBytes, 0, 0);
    }

    /**
     * settingsBuffPaddingInBytes must be non-zero, because the total size is reduced modulo it and
     * a zero makes that modulo throw ArithmeticException.
     */
    public BufferMapper(List<MappingGroup> mappingGroups, SettingsGroup[] settingsGroups, int nbTimeslot, int settingsBuffPaddingInBytes, int extraSettingsOffsetInBytes, int extraSettingsSizeInBytes)
    {
        this.nbTimeslot = nbTimeslot;
        // One slot per mapping group; a slot left null after pairing means a mapping group had no
        // settings group of the same name, which is rejected below.
        groups = new Group[mappingGroups.size()];

        // Generate list of groups and their offset in the buffer
        int idx = 0;
        // Running byte offset: each paired group starts where the previous one ends.
        int positionOfFirstIteration = 0;

        // Group order, and so the buffer layout, follows the settings groups array, not the
        // mapping list; a settings group with no mapping group of the same name is skipped.
        for (SettingsGroup settingsGroup : settingsGroups)
        {
            for (MappingGroup mappingGroup : mappingGroups)
            {
                // Search the mapping group by name
                if (!settingsGroup.getName().equals(mappingGroup.name))
                {
                    continue;
                }

                // Evalue the right repetition value
                int repeatition = settingsGroup.getRepeatition();

                // -1 marks a per-timeslot group; only setting_dynamic may use it, and it then
                // repeats once per timeslot.
                if (repeatition == -1)
                {
                    // Evalue the right repetition of dynamic settings with the timeslot count
                    if (settingsGroup.getName().equals("setting_dynamic"))
                    {
                        repeatition = nbTimeslot;
                    }
                    else
                    {
                        throw new HALInternalException("Only SETTING_DYNAMIC group can use -1 as repeatition value");
                    }
                }

                // Build the new group
                Group group = new Group(mappingGroup, positionOfFirstIteration, repeatition);
                // Example: a 12-byte iteration repeated 3 times from offset 16 moves the next
                // group's start to 52.
                positionOfFirstIteration += (mappingGroup.getIterationSizeInBytes() * repeatition);
                groups[idx++] = group;
                // Stops at the first mapping group with the matching name.
                break;
            }
        }

        // Check that all are defined
        for (int i = 0; i < groups.length; i++)
        {
            if (groups[i] == null)
            {
                throw new HALInternalException("Incoherency between groups and settings; At least one group is not defined!");
            }
        }

        // Register all param name from their originated group
        // A param could be registered several times if has been defined several times in several groups
        // In this case only the first group (its lower offset) is registered
        for (Group group : groups)
        {
            Set<String> paramNames = group.getMappingGroup().getKeys();

            // Every lookup by name goes through this map, so a duplicate name in a later group can
            // never be reached by name.
            paramNames.forEach(paramName -> groupFromParamName.putIfAbsent(paramName, group));
        }

        // Size of the groups area only, before the gap, the extra area and the padding are added.
        this.settingsSize = positionOfFirstIteration;
        this.extraSettingsOffset = extraSettingsOffsetInBytes;
        this.extraSettingsSize = extraSettingsSizeInBytes;

        // Compute the total size of the buffer with padding if it is required
        int paddingAreaSize = (extraSettingsOffsetInBytes > settingsSize) ? extraSettingsOffsetInBytes - settingsSize : 0;
        // Example: 50 bytes of settings and an extra area at 64 with 10 bytes give a 14-byte gap
        // and 74 bytes; with a block size of 8 the next step rounds this up to 80.
        int sizeBuffer = settingsSize + paddingAreaSize + extraSettingsSize;

        if ( (sizeBuffer % settingsBuffPaddingInBytes) != 0)
        {
            // Rounds up to the next multiple of the block size.
            sizeBuffer += (settingsBuffPaddingInBytes - (sizeBuffer % settingsBuffPaddingInBytes));
        }

        buffer = new BufferIO(ByteBuffer.allocateDirect(sizeBuffer));

        // A new direct buffer starts zero-filled, so the gap, extra area and padding stay zero
        // while the groups receive their defaults.
        this.initializeWithDefaultValues();
    }

    /**
     * Writes each group's default bytes once per iteration with relative puts; each put moves the
     * buffer position past the copied bytes, so successive iterations land one after another from
     * the group's start. The buffer position is left after the last group's defaults.
     */
    @Override
    public void initializeWithDefaultValues()
    {
        for (Group group : groups)
        {
            buffer.getBuffer().position(group.getPositionOfFirstIteration()); //Go to the given group

            ByteBuffer defaultValues = group.getMappingGroup().getDefaultValues();
            int maxIt = group.getNbIteration();

            for (int i = 0; i < maxIt; i++)
            {
                // The previous put drained the defaults buffer; without the rewind every later
                // iteration would copy nothing.
                defaultValues.rewind();
                buffer.getBuffer().put(defaultValues);
            }
        }
    }

    /**
     * Like the other lookups, throws HALInternalException when the name is unknown.
     */
    @Override
    public int getParamSizeInBit(String paramName)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);

        return mapping.getNbBits();
    }

    @Override
    public SettingType getParamType(String paramName)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);

        return mapping.getType();
    }

    /**
     * Sums the count each group gives for the pattern; the matching rule itself lives in Group.
     */
    @Override
    public int countParam(String pattern)
    {
        int cpt = 0;
        
        for (Group group : groups)
        {
            cpt += group.countParam(pattern);
        }
        
        return cpt;
    }

    /**
     * A name held by several groups resolves to the lowest-offset one, the one registered first in
     * the constructor.
     */
    private Group getGroupFromParamName(String paramName)
    {
        Group group = groupFromParamName.get(paramName);

        if (group == null)
        {
            throw new HALInternalException("Parameter \"" + paramName + "\" not found !");
        }

        return group;
    }

    /**
     * Fails with the same message as the group lookup when the group has no field of that name.
     */
    private Mapping getMapping(Group group, String paramName)
    {
        Mapping mapping = group.getMappingGroup().get(paramName);

        if (mapping != null)
        {
            return mapping;
        }

        throw new HALInternalException("Parameter \"" + paramName + "\" not found !");
    }

    /**
     * A 32-bit field is written whole with putInt, and a narrower field goes to putSignedCustom
     * with its bit offset and width. A HALInvalidValueException from the write is rethrown with
     * the parameter name and iteration added.
     */
    @Override
    public void setSignedValue(String paramName, int numIteration, int value)
    {
        try
        {
            Group group = this.getGroupFromParamName(paramName);
            Mapping mapping = this.getMapping(group, paramName);
            // Example: a group starting at 16 with 12-byte iterations, iteration 2 and a field at
            // byte 3 give 16 + 24 + 3 = 43.
            int positionInBytes = group.getPositionOfFirstIteration()
                                  + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                                  + mapping.getOffsetInBytes();

            if (mapping.nbBits == 32)
            {
                buffer.putInt(positionInBytes, value);
            }
            else
            {
                buffer.putSignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits, value);
            }
        }
        catch (HALInvalidValueException exception)
        {
            throw new HALInvalidValueException(paramName + " Iteration=" + numIteration, value, exception);
        }
    }

    @Override
    public int getSignedParam(String paramName, int numIteration)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration()
                              + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                              + mapping.getOffsetInBytes();

        // A field wider than 32 bits cannot be returned as an int, so its mapping is rejected.
        if (mapping.nbBits > 32)
        {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }

        if (mapping.nbBits == 32)
        {
            return buffer.getInt(positionInBytes);
        }

        return buffer.getSignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits);
    }

    /**
     * Uses the same position rule as setSignedValue, but also wraps an IndexOutOfBoundsException
     * from the write into a HALInvalidValueException with the name and iteration.
     */
    @Override
    public void setUnsignedValue(String paramName, int numIteration, int value)
    {
        try
        {
            Group group = this.getGroupFromParamName(paramName);
            Mapping mapping = this.getMapping(group, paramName);
            int positionInBytes = group.getPositionOfFirstIteration()
                                  + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                                  + mapping.getOffsetInBytes();

            if (mapping.nbBits == 32)
            {
                buffer.putInt(positionInBytes, value);
            }
            else
            {
                buffer.putUnsignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits, value);
            }
        }
        catch (HALInvalidValueException | IndexOutOfBoundsException exception)
        {
            throw new HALInvalidValueException(paramName + " Iteration=" + numIteration, value, exception);
        }
    }

    @Override
    public int getUnsignedParam(String paramName, int numIteration)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration()
                              + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                              + mapping.getOffsetInBytes();

        // An unsigned 32-bit value may not fit a signed int, so only fields up to 31 bits wide are
        // read here.
        if (mapping.nbBits >= 32)
        {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }

        return buffer.getUnsignedCustom(positionInBytes, mapping.offsetInBits, mapping.nbBits);
    }

    /**
     * Long variant used by the CSV export for Unsigned and Flags fields; it accepts widths up to
     * 63 bits.
     */
    private long getUnsignedParam63(String paramName, int numIteration)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration()
                              + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                              + mapping.getOffsetInBytes();

        if (mapping.nbBits >= 64)
        {
            throw new HALInternalException("Bad mapping for \"" + paramName + "\"");
        }

        return buffer.getUnsignedCustom63(positionInBytes, mapping.offsetInBits, mapping.nbBits);
    }

    /**
     * Only a 32-bit field holds a float; any other width throws HALInvalidValueException carrying
     * the name, iteration, value and width.
     */
    @Override
    public void setFloatValue(String paramName, int numIteration, float value)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration()
                              + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                              + mapping.getOffsetInBytes();

        if (mapping.nbBits == 32)
        {
            buffer.putFloat(positionInBytes, value);

            return;
        }

        throw new HALInvalidValueException(
                "Invalid parameter: " + paramName + " numIt=" + numIteration + " value=" + value + "  sizeParam="
                + mapping.nbBits);
    }

    /**
     * Reads a 32-bit float field; for any other width it returns NaN instead of throwing, so the
     * CSV export still writes its row.
     */
    private float getFloatValue(String paramName, int numIteration)
    {
        Group group = this.getGroupFromParamName(paramName);
        Mapping mapping = this.getMapping(group, paramName);
        int positionInBytes = group.getPositionOfFirstIteration()
                              + group.getMappingGroup().getIterationSizeInBytes() * numIteration
                              + mapping.getOffsetInBytes();

        if (mapping.nbBits == 32)
        {
            return buffer.getFloat(positionInBytes);
        }
        else
        {
            return Float.NaN;
        }
    }

    @Override
    public void setBoolean(String key, int numIteration, boolean value)
    {
        // Stored as an unsigned 1 or 0, so it takes the unsigned write path and its error
        // wrapping.
        this.setUnsignedValue(key, numIteration, value ? 1 : 0);
    }

    @Override
    public void setFloatArray(String key, double[] values)
    {
        // Element i goes to its own parameter named key_i at iteration 0, so the key gain with 3
        // values writes gain_0, gain_1 and gain_2; each double is narrowed to float.
        for (int i = 0; i < values.length; i++)
        {
            this.setFloatValue(key + "_" + i, 0, (float)values[i]);
        }
    }

    @Override
    public void setUnsignedArray(String key, int[] values)
    {
        // Uses the same key_i naming as setFloatArray, each element at iteration 0.
        for (int i = 0; i < values.length; i++)
        {
            this.setUnsignedValue(key + "_" + i, 0, values[i]);
        }
    }

    @Override
    public void setSignedArray(String key, int[] values)
    {
        // Signed counterpart of setUnsignedArray.
        for (int i = 0; i < values.length; i++)
        {
            this.setSignedValue(key + "_" + i, 0, values[i]);
        }
    }

    /**
     * Writes one line per field and iteration, sorted by name while ignoring case, and reads every
     * value with getSignedParam whatever the field type. The address is a bit position relative to
     * the group start: a field at byte 3, bit 2 shows 26, and its next iteration in a 12-byte
     * group shows 122.
     */
    @Override
    public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException
    {
        try (FileWriter fw = new FileWriter(file);
             BufferedWriter bw = new BufferedWriter(fw))
        {
            List<Mapping> flatList = createMappingFlatList(excludedParamsGroups);

            Collections.sort(flatList, new Comparator<Mapping>()
            {
                @Override
                public int compare(Mapping o1, Mapping o2)
                {
                    return o1.paramName.compareToIgnoreCase(o2.paramName);
                }
            });

            for (Mapping mapping : flatList)
            {
                // Looked up by name, so a field whose name is also defined in an earlier group
                // reads that group's iterations and values.
                Group group = this.getGroupFromParamName(mapping.getParamName());

                int localOffsetInBytes = mapping.getOffsetInBytes();
                int maxIt = group.getNbIteration();

                if (maxIt == -1)
                {
                    if (mapping.getParamName().equals("setting_dynamic"))
                    {
                        maxIt = nbTimeslot;
                    }
                    else
                    {
                        throw new HALInternalException("Only SETTING_DYNAMIC group can use -1 as repeatition value");
                    }
                }

                for (int i = 0; i < maxIt; i++)
                {
                    bw.write(mapping.paramName
                             + " (addr=" + (localOffsetInBytes * 8 + mapping.offsetInBits)
                             + "bits, taille=" + mapping.nbBits + "bits) = "
                             + getSignedParam(mapping.paramName, i) + "\n");
                    localOffsetInBytes += group.getMappingGroup().getIterationSizeInBytes();
                }
            }
        }
    }

    /**
     * Keeps the fields of each group whose name matches no excluded name, ignoring case; an empty
     * exclusion list keeps every group.
     */
    private List<Mapping> createMappingFlatList(String... excludedParamsGroups)
    {
        List<Mapping> flatList = new ArrayList<>();

        for (Group group : groups)
        {
            boolean keep = true;
            String groupName = group.getMappingGroup().getName();

            for (String excludedParamsGroup : excludedParamsGroups)
            {
                if (groupName.equalsIgnoreCase(excludedParamsGroup))
                {
                    keep = false;
                }
            }

            if (keep)
            {
                flatList.addAll(group.getMappingGroup().getValues());
            }
        }

        return flatList;
    }

    @Override
    public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException
    {
        exportCsv(file, excludedParamsGroups);
    }

    /**
     * Writes a semicolon-separated table with one row per field per iteration, groups in buffer
     * order and fields sorted by bit position within a group. The value is read by type: Signed as
     * an int, Unsigned and Flags as a long of up to 63 bits, and Float as a float; any other type
     * throws HALUnsupportedOperationException.
     */
    private void exportCsv(File file, String... excludedParamsGroups) throws IOException
    {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file)))
        {
            bw.write("GlobalOffset;GroupOffset;GroupName;Name;Size(in bit);Pos(in bit);Value");
            bw.newLine();

            StringBuilder sb = new StringBuilder();

            // Starts at -4 so that the first field at bit 0 shows GlobalOffset 0; each later field
            // at bit 0 adds 4, and a field at any other bit position repeats the current value.
            int globalIndex = -4;

            for (Group group : groups)
            {
                boolean keepGroup = true;

                for (String excludedParamsGroup : excludedParamsGroups)
                {
                    if (group.getMappingGroup().getName().equalsIgnoreCase(excludedParamsGroup))
                    {
                        keepGroup = false;
                    }
                }

                if (!keepGroup)
                {
                    // A skipped group still advances GlobalOffset, here by its full size in bytes.
                    globalIndex += group.getSizeInBytes();

                    continue;
                }

                List<Mapping> groupMappings = new ArrayList<>();

                groupMappings.addAll(group.getMappingGroup().getValues());

                Collections.sort(groupMappings, new Comparator<Mapping>()
                {
                    @Override
                    public int compare(Mapping o1, Mapping o2)
                    {
                        // Orders fields by absolute bit position within one iteration, so byte 1
                        // bit 3 (11) comes before byte 2 bit 0 (16).
                        return (o1.offsetInBytes * 8 + o1.offsetInBits) - (o2.offsetInBytes * 8 + o2.offsetInBits);
                    }
                });

                for (int iterationIdx = 0; iterationIdx < group.getNbIteration(); iterationIdx++)
                {
                    for (Mapping mapping : groupMappings)
                    {
                        globalIndex += (mapping.getOffsetInBits() == 0 ? 4 : 0);

                        // The builder is reused across rows, so it is cleared before each one.
                        sb.setLength(0);
                        sb.append(globalIndex);
                        sb.append(";");
                        // GroupOffset is the byte offset inside the group; a field at byte 3 in
                        // iteration 2 of a 12-byte group gives 27.
                        sb.append(mapping.getOffsetInBytes() + iterationIdx * group.getMappingGroup().getIterationSizeInBytes());
                        sb.append(";");
                        sb.append(group.getMappingGroup().getName());
                        sb.append(";");
                        sb.append(mapping.getParamName());
                        sb.append(";");
                        sb.append(mapping.getNbBits());
                        sb.append(";");
                        sb.append(mapping.getOffsetInBits());
                        sb.append(";");

                        switch (mapping.getType())
                        {
                            case Signed: sb.append(getSignedParam(mapping.paramName, iterationIdx)); break;
                            case Flags:
                            case Unsigned: sb.append(getUnsignedParam63(mapping.paramName, iterationIdx)); break;
                            case Float: sb.append(getFloatValue(mapping.paramName, iterationIdx)); break;
                            default: throw new HALUnsupportedOperationException();
                        }

                        bw.write(sb.toString());
                        bw.newLine();
                    }
                }
            }
        }
    }

    /**
     * Writes the raw buffer from position 0 to its limit and replaces any existing content of the
     * file.
     */
    @Override
    public void exportSettingsInBinaryFile(File file) throws IOException
    {
        try (FileOutputStream fos = new FileOutputStream(file, false); FileChannel wChannel = fos.getChannel())
        {
            // Rewinds first because earlier relative puts may have moved the position, and again
            // afterwards because the write advances it to the limit.
            buffer.getBuffer().rewind();
            wChannel.write(buffer.getBuffer());
            buffer.getBuffer().rewind();
        }
    }

    @Override
    public ByteBuffer getBuffer()
    {
        return buffer.getBuffer();
    }

    @Override
    public int getSettingsSize()
    {
        return settingsSize;
    }

    @Override
    public int getExtraSettingsSize()
    {
        return extraSettingsSize;
    }

    @Override
    public int getExtraSettingsOffset()
    {
        return extraSettingsOffset;
    }

    @Override
    public int round(double value, double granularity)
    {
        // Adds half a step, then floors: 2.8 with granularity 0.5 gives 3.05 / 0.5 = 6.1, so 6, and
        // -2.8 gives -2.55 / 0.5 = -5.1, so -6 (the nearest step).
        return (int)Math.floor((value + granularity/2.) / granularity);
    }

    @Override
    public int getTimeslotCount()
    {
        return nbTimeslot;
    }

}
