/*
 * Writes the lossless frame layout (frame size plus shot and footer address and size) into static
 * registers at index 0. When the buffer map holds exactly one rb_bytes_low and one rb_bytes_high
 * entry, ring-buffer protection is active. In that case each frame-size write also writes both
 * byte thresholds, derived from frame counts read once from the firmware properties.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;

public class ChunkFrameSizeSetter implements IChunkFrameSizeSetter
{
    private final IBufferMapper bufferMapper;
    private final boolean ring_buffer_protection_enabled;
    /**
     * The frame counts stay 0 unless protection is enabled, and they are only read when it is.
     */
    private int ring_buffer_protection_frame_count_high = 0;
    private int ring_buffer_protection_frame_count_low = 0;

    public ChunkFrameSizeSetter(IBufferMapper bufferMapper, IHALFirmwareProperties fwProperties)
    {
        this.bufferMapper = bufferMapper;
        // Protection requires both registers to be present exactly once; a missing or duplicated
        // entry disables it.
        this.ring_buffer_protection_enabled = bufferMapper.countParam("rb_bytes_low") == 1 && bufferMapper.countParam("rb_bytes_high") == 1;
        if( ring_buffer_protection_enabled )
        {
            ring_buffer_protection_frame_count_high = fwProperties.getRbProtectFrameCountHigh();
            ring_buffer_protection_frame_count_low = fwProperties.getRbProtectFrameCountLow();
            LogSettings.printLn("Ring_buffer_protection_enabled=" + ring_buffer_protection_enabled);
        }
    }

    @Override
    public void set_staticParam_size_frame_lossless(int size_frame_lossless)
    {
        bufferMapper.setUnsignedValue("size_frame_lossless", 0, size_frame_lossless);
        if( ring_buffer_protection_enabled )
        {
            // The thresholds are products of the frame size and the configured frame counts, so
            // they follow the most recent frame size. For example, a size of 4096 with a low count
            // of 2 gives rb_bytes_low = 8192.
            bufferMapper.setUnsignedValue("rb_bytes_low", 0, size_frame_lossless * ring_buffer_protection_frame_count_low);
            bufferMapper.setUnsignedValue("rb_bytes_high", 0, size_frame_lossless * ring_buffer_protection_frame_count_high);
        }
    }

    @Override
    public void set_staticParam_addr_shot_lossless(int addr_shot)
    {
        bufferMapper.setUnsignedValue("addr_shot_lossless", 0, addr_shot);
    }

    @Override
    public void set_staticParam_size_shot_lossless(int size_shot)
    {
        bufferMapper.setUnsignedValue("size_shot_lossless", 0, size_shot);
    }

    @Override
    public void set_staticParam_addr_footer_lossless(int addr_footer)
    {
        bufferMapper.setUnsignedValue("addr_footer_lossless", 0, addr_footer);
    }

    @Override
    public void set_staticParam_size_footer_lossless(int size_footer)
    {
        bufferMapper.setUnsignedValue("size_footer_lossless", 0, size_footer);
    }
}
