/*
 * Holds only the mapper it was built with and writes one static flag at iteration 0, the iteration
 * static fields use.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;

/**
 * Tells the firmware whether frames carry the shot block.
 */
public class ChunkBlockSelectSetter implements IChunkBlockSelectSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkBlockSelectSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_fb_lossless_block_select(final boolean tirs)
    {
        // Only this field changes; the boolean goes to the mapper as given.
        bufferMapper.setBoolean("fb_lossless_block_select", 0, tirs);
    }
}
