package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInvalidValueException;

/**
 * PA channel bit fields. A field "name" of a PA_64 board is two 32-bit words per timeslot,
 * name_lsb (channels 0-31) and name_msb (32-63); PA_128 adds name_lsb1 (64-95) and name_msb1
 * (96-127).
 */
public class Tools
{
    public enum EPAType
    {
        PA_64(2),
        PA_128(4);

        private final int wordCount;

        EPAType(final int wordCount)
        {
            this.wordCount = wordCount;
        }
    }

    private static final String[] WORD_SUFFIXES = { "_lsb", "_msb", "_lsb1", "_msb1" };

    /**
     * Sets or clears the bit of one channel, keeping the others.
     */
    public static void set_dynamicParam_bitField(final IBufferMapper bufferMapper, final EPAType paType, final String paramName,
                                                 final int timeslotIdx, final int channelIdx, final boolean isActive)
    {
        if (channelIdx < 0 || channelIdx >= paType.wordCount * 32)
        {
            throw new HALInvalidValueException(paramName + ".channelIdx", channelIdx);
        }

        final String key = paramName + WORD_SUFFIXES[channelIdx / 32];
        final int bit = 1 << (channelIdx % 32);
        final int word = bufferMapper.getSignedParam(key, timeslotIdx);

        bufferMapper.setSignedValue(key, timeslotIdx, isActive ? (word | bit) : (word & ~bit));
    }

    /**
     * A MUX reception line carries the channels c, c + n, c + 2n... (n = countOfPAChannelReceptionMax):
     * false when two channels set in the field share a line.
     */
    public static boolean checkMuxConfiguration(final IBufferMapper bufferMapper, final EPAType paType, final int countOfPAChannelReceptionMax,
                                                final String paramName, final int timeslotIdx)
    {
        final boolean[] usedLines = new boolean[countOfPAChannelReceptionMax];

        for (int wordIdx = 0; wordIdx < paType.wordCount; wordIdx++)
        {
            final int word = bufferMapper.getSignedParam(paramName + WORD_SUFFIXES[wordIdx], timeslotIdx);

            for (int bit = 0; bit < 32; bit++)
            {
                if (((word >>> bit) & 1) != 0)
                {
                    final int line = (wordIdx * 32 + bit) % countOfPAChannelReceptionMax;

                    if (usedLines[line])
                    {
                        return false;
                    }
                    usedLines[line] = true;
                }
            }
        }

        return true;
    }
}
