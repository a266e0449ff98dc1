/*
 * Writes autotest-firmware settings into the buffer mapper held by the generic writer base class.
 * Frame identity, frame sizes and FMC parameters are each forwarded to a dedicated chunk setter
 * built over that same buffer mapper, so every write lands in one buffer. The sum, aperture and
 * block-select parameters are accepted and write nothing. set_staticParam_autotest writes the
 * per-group test flags and the autotest block size.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest.settings;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;

public class IguanaFwAutoTestSettingsBufferWriter extends AGenericFwGenericSettingsBufferWriter
        implements IChunkFrameIdSetter, IChunkFrameSizeSetter, IChunkFMCSetter, IChunkBlockSelectSetter {

    /**
     * Each delegate is built over the bufferMapperSupport passed to the constructor, so its writes
     * and the base class's target the same buffer.
     */
    private final IChunkFrameIdSetter chunkFrameIdSetter;
    private final IChunkFrameSizeSetter chunkFrameSizeSetter;
    private final IChunkFMCSetter chunkFMCSetter;
    private final IChunkBlockSelectSetter chunkBlockSelectSetter;

    public IguanaFwAutoTestSettingsBufferWriter(IPlatformProperties platformProperties,
            IHALFirmwareProperties fwProperties,
            IBufferMapperSupport bufferMapperSupport) {
        super(platformProperties,
                bufferMapperSupport);
        this.chunkFrameIdSetter = new ChunkFrameIdSetter(bufferMapperSupport);
        // Only the frame-size setter also receives the firmware properties.
        this.chunkFrameSizeSetter = new ChunkFrameSizeSetter(bufferMapperSupport, fwProperties);
        this.chunkFMCSetter = new ChunkFMCSetter(bufferMapperSupport);
        this.chunkBlockSelectSetter = new ChunkBlockSelectSetter(bufferMapperSupport);
    }


    @Override
    public void set_staticParam_settings_id(short settingsMajorId, short settingsMinorId) {
        // Major and minor ids are passed through unchanged to the frame-id chunk setter.
        this.chunkFrameIdSetter.set_staticParam_settings_id(settingsMajorId, settingsMinorId);
    }

    @Override
    public void set_staticParam_frame_version(short frameVersion) {
        this.chunkFrameIdSetter.set_staticParam_frame_version(frameVersion);
    }

    @Override
    public void set_staticParam_size_frame_lossless(int size_frame_lossless) {
        // All five lossless size and address setters go to the same frame-size chunk setter.
        this.chunkFrameSizeSetter.set_staticParam_size_frame_lossless(size_frame_lossless);
    }

    @Override
    public void set_staticParam_addr_shot_lossless(int addr_shot) {
        this.chunkFrameSizeSetter.set_staticParam_addr_shot_lossless(addr_shot);
    }

    @Override
    public void set_staticParam_size_shot_lossless(int size_shot) {
        this.chunkFrameSizeSetter.set_staticParam_size_shot_lossless(size_shot);
    }

    @Override
    public void set_staticParam_addr_footer_lossless(int addr_footer) {
        this.chunkFrameSizeSetter.set_staticParam_addr_footer_lossless(addr_footer);
    }

    @Override
    public void set_staticParam_size_footer_lossless(int size_footer) {
        this.chunkFrameSizeSetter.set_staticParam_size_footer_lossless(size_footer);
    }

    @Override
    public void set_staticParam_addr_fmc_lossless(int addr_fmc) {
        // Both FMC parameters are handled by the FMC chunk setter.
        this.chunkFMCSetter.set_staticParam_addr_fmc_lossless(addr_fmc);
    }

    @Override
    public void set_staticParam_size_fmc_lossless(int size_fmc) {
        this.chunkFMCSetter.set_staticParam_size_fmc_lossless(size_fmc);
    }

    /**
     * Writes nothing; the aperture and block-select setters below are likewise empty.
     */
    @Override
    public void set_staticParam_sum_vm(boolean enabled) {
    }

    @Override
    public void set_dynamicParam_vm_aperture(int numtimeslot, int aperture) {
    }

    @Override
    public void set_staticParam_fb_lossless_block_select(boolean tirs) {
    }

    /**
     * Enables the tests of the groups the settings enable (at_<group>) and sizes their block.
     */
    public void set_staticParam_autotest(IFullSettingsDataAutotest data, int autotestBlockSize) {
        // Parameter names are "at_" plus the lower-cased enum name, for example GroupTest.DDR_0
        // gives at_ddr_0, the same names the settings helper reads. Every group is written,
        // disabled ones as false.
        for (GroupTest group : GroupTest.values()) {
            getBufferMapperSupport().setBoolean("at_" + group.name().toLowerCase(), 0, data.isTestEnabled(group));
        }
        // Written at iteration 0 like the flags; the size value is computed by the caller.
        getBufferMapperSupport().setUnsignedValue("size_fw_packet_autotest", 0, autotestBlockSize);
    }

}
