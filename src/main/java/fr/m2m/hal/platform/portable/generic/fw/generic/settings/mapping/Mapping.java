package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

/**
 * Place of one settings field inside one iteration of its group: the byte offset of the word
 * holding it, its first bit in that word (the word is 64 bits wide when the field passes bit 31),
 * its width, its type and its default value (raw float bits for Float).
 */
public class Mapping
{
    final String paramName;
    final int offsetInBytes;
    final int offsetInBits;
    final int nbBits;
    final SettingType type;
    final int defaultValue;

    public Mapping(final String paramName, final int offsetInBytes, final int offsetInBits, final int nbBits, final SettingType type, final int defaultValue)
    {
        this.paramName = paramName;
        this.offsetInBytes = offsetInBytes;
        this.offsetInBits = offsetInBits;
        this.nbBits = nbBits;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getParamName()
    {
        return paramName;
    }

    public int getOffsetInBytes()
    {
        return offsetInBytes;
    }

    public int getOffsetInBits()
    {
        return offsetInBits;
    }

    public int getNbBits()
    {
        return nbBits;
    }

    public SettingType getType()
    {
        return type;
    }
}
