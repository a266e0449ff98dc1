/*
 * Collects one group's fields as they are read from the settings file, rejects a name given twice,
 * and updates the size of one iteration with each field added. getDefaultValues then writes every
 * default into a fresh buffer of that size through BufferIO, so defaults go through the same range
 * checks as the signed and unsigned writers.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fields of one group, in settings.csv order. One iteration ends with the last word a field
 * uses.
 */
public class MappingGroup
{
    final String name;
    private final Map<String, Mapping> mappings = new LinkedHashMap<>();
    private int iterationSizeInBytes = 0;

    public MappingGroup(final String name)
    {
        this.name = name;
    }

    /**
     * A name appears once in a group.
     */
    public void add(final Mapping mapping)
    {
        // putIfAbsent returns the mapping already held, so a non-null result means a duplicate and
        // the first definition stays.
        if (mappings.putIfAbsent(mapping.paramName, mapping) != null)
        {
            throw new HALInternalException("Parameter \"" + mapping.paramName + "\" defined twice in group " + name);
        }
        // A field reaching past bit 31 takes a 64-bit word. Example: byte offset 12 with bits 28
        // to 35 gives 28 + 8 > 32, so the size becomes 12 + 8 = 20.
        iterationSizeInBytes = Math.max(iterationSizeInBytes, mapping.offsetInBytes + (mapping.offsetInBits + mapping.nbBits > 32 ? 8 : 4));
    }

    public String getName()
    {
        return name;
    }

    public int getIterationSizeInBytes()
    {
        return iterationSizeInBytes;
    }

    /**
     * One iteration holding every field's default value, in the buffers' byte order.
     */
    public ByteBuffer getDefaultValues()
    {
        final BufferIO io = new BufferIO(ByteBuffer.allocate(iterationSizeInBytes));

        for (Mapping mapping : mappings.values())
        {
            try
            {
                // A 32-bit field fills its whole word, so it is written with no range check; this
                // covers 32-bit Float fields, whose default is raw bits.
                if (mapping.nbBits == 32)
                {
                    io.putInt(mapping.offsetInBytes, mapping.defaultValue);
                }
                else if (mapping.type == SettingType.Signed)
                {
                    io.putSignedCustom(mapping.offsetInBytes, mapping.offsetInBits, mapping.nbBits, mapping.defaultValue);
                }
                else
                {
                    // Unsigned and Flags fields, and any Float narrower than 32 bits, go through
                    // the unsigned range check.
                    io.putUnsignedCustom(mapping.offsetInBytes, mapping.offsetInBits, mapping.nbBits, mapping.defaultValue);
                }
            }
            catch (HALInvalidValueException e)
            {
                // A default out of range for its width is reported as a layout error naming the
                // field.
                throw new HALInternalException("Invalid default value of \"" + mapping.paramName + "\"", e);
            }
        }

        return io.getBuffer();
    }

    public Set<String> getKeys()
    {
        return mappings.keySet();
    }

    public Mapping get(final String paramName)
    {
        return mappings.get(paramName);
    }

    public Collection<Mapping> getValues()
    {
        return mappings.values();
    }
}
