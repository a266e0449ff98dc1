package fr.m2m.hal.platform;

/**
 * Ultrasonic multiplexers. MUX_AxB drives A phased-array channels at once, in emission and in
 * reception, over B elements. MUX_AUTO stands for the multiplexer the hardware identification
 * reports.
 */
public enum EnumMuxUS
{
    MUX_AUTO(0),
    MUX_16x64(16),
    MUX_32x128(32),
    MUX_64x64(64),
    MUX_64x128(64);

    private final int countOfPAChannel;

    EnumMuxUS(final int countOfPAChannel)
    {
        this.countOfPAChannel = countOfPAChannel;
    }

    /**
     * @return count of phased-array channels that can emit at once
     */
    public int getCountOfPAChannelEmissionMax()
    {
        return countOfPAChannel;
    }

    /**
     * @return count of phased-array channels that can receive at once
     */
    public int getCountOfPAChannelReceptionMax()
    {
        return countOfPAChannel;
    }
}
