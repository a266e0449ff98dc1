/*
 * Works out where a frame's footer starts and how large the footer and whole frame are from the
 * settings data. The footer address is the sum of the header size and the shot, FMC, SW and
 * autotest block sizes, none of which are defined in this class. The footer is 6 fixed units plus
 * enough padding to make the total frame size a multiple of 8. For example, a footer address of
 * 100 gives 106, which is 2 past a multiple of 8, so 6 padding units are added. That makes a
 * 12-unit footer and a 112-unit frame.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

/**
 *
 * Mother class which calculates frame size.
 */
public abstract class AGenericFrameSize implements IFrameSize {

    /**
     * Alignment unit: the frame, footer included, is padded up to the next multiple of this value.
     */
    private static final int FRAME_SIZE_PADDING_BLOCK_SIZE = 8;

    @Override
    public int getFrameFooterAddress(IFullSettingsData generatorData) {
        // The footer starts straight after everything summed here, so changing any block size
        // moves the footer and can change its padding.
        return this.getFrameHeaderSize() + this.getShotBlockSize(generatorData) + this.getFMCBlockSize(generatorData) + this.getSwBlockSize(generatorData) + this.getAutotestBlockSize(generatorData);
    }

    @Override
    public int getFrameFooterSize(IFullSettingsData generatorData) {
        final int frameSizeWithoutFooter = this.getFrameFooterAddress(generatorData);
        // Alignment is applied here and in getFrameSize, so both report the same padded footer for
        // the same data.
        return this.getFrameFooterSize(frameSizeWithoutFooter, true);
    }

    /**
     * The fixed size is counted before alignment, so the padding rounds up the full frame rather
     * than just the blocks before the footer.
     */
    private int getFrameFooterSize(final int frameSizeWithoutFooter, final boolean useAlignment) {
        // fixed footer size, optionally followed by alignment padding
        int size = 6;
        if (useAlignment) {
            size += this.getAlignmentPaddingCount(frameSizeWithoutFooter + size);
        }
        return size;
    }

    private final int getAlignmentPaddingCount(final int frameSizeWithoutPadding) {
        int paddingSize = 0;
        // An already aligned size gets no padding: 112 gives 0, while 113 gives 8 - 1 = 7.
        if (frameSizeWithoutPadding % FRAME_SIZE_PADDING_BLOCK_SIZE != 0) {
            paddingSize = FRAME_SIZE_PADDING_BLOCK_SIZE - (frameSizeWithoutPadding % FRAME_SIZE_PADDING_BLOCK_SIZE);
        }

        return paddingSize;
    }

    @Override
    public int getFrameSize(IFullSettingsData generatorData) {
        final int frameSizeWithoutFooter = this.getFrameFooterAddress(generatorData);
        // This equals getFrameFooterAddress(data) + getFrameFooterSize(data) and is always a
        // multiple of 8.
        return frameSizeWithoutFooter + this.getFrameFooterSize(frameSizeWithoutFooter, true);
    }

}
