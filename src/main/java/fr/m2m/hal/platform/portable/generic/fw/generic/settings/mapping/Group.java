package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.util.regex.Pattern;

/**
 * A mapping group placed in the buffer: where its first iteration starts and how many follow.
 */
public class Group
{
    private final MappingGroup mappingGroup;
    private final int positionOfFirstIteration;
    private final int nbIteration;

    public Group(final MappingGroup mappingGroup, final int positionOfFirstIteration, final int nbIteration)
    {
        this.mappingGroup = mappingGroup;
        this.positionOfFirstIteration = positionOfFirstIteration;
        this.nbIteration = nbIteration;
    }

    public MappingGroup getMappingGroup()
    {
        return mappingGroup;
    }

    public int getPositionOfFirstIteration()
    {
        return positionOfFirstIteration;
    }

    public int getNbIteration()
    {
        return nbIteration;
    }

    public int getSizeInBytes()
    {
        return mappingGroup.getIterationSizeInBytes() * nbIteration;
    }

    /**
     * Counts the names of this group that match the pattern (a regular expression; a plain name
     * matches itself).
     */
    public int countParam(final String pattern)
    {
        final Pattern regex = Pattern.compile(pattern);
        int count = 0;

        for (String paramName : mappingGroup.getKeys())
        {
            if (regex.matcher(paramName).matches())
            {
                count++;
            }
        }

        return count;
    }
}
