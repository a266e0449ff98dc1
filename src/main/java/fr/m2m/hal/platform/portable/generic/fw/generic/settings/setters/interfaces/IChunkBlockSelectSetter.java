package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Selection of the frame blocks the firmware writes.
 */
public interface IChunkBlockSelectSetter
{
    void set_staticParam_fb_lossless_block_select(boolean tirs);
}
