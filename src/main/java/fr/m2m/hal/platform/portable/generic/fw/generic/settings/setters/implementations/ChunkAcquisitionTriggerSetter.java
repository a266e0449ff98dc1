/*
 * Writes the trigger settings, each into one named static field at iteration 0, the iteration
 * static fields use.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Writes the acquisition trigger. The mode is stored as its rank: 0 timer, 1 to 3 coder 1 to 3.
 */
public class ChunkAcquisitionTriggerSetter implements IChunkTriggerSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkAcquisitionTriggerSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_sq_acq_mode(final Sq_acq_mode mode)
    {
        // The field gets the enum ordinal, so reordering the Sq_acq_mode constants changes what is
        // written.
        bufferMapper.setUnsignedValue("sq_acq_mode", 0, mode.ordinal());
    }

    @Override
    public void set_staticParam_c_timer_soft(final int freqtimer)
    {
        // The timer value is passed on exactly as given, with no unit conversion.
        bufferMapper.setUnsignedValue("c_timer_soft", 0, freqtimer);
    }

    @Override
    public void set_staticParam_c_timer_soft_visualization(final int freqtimer)
    {
        // The visualization timer has its own field, so it can differ from c_timer_soft.
        bufferMapper.setUnsignedValue("c_timer_soft_visualization", 0, freqtimer);
    }

    @Override
    public void set_staticParam_c_cnt_top_coder(final int nbpascodeur)
    {
        bufferMapper.setUnsignedValue("c_cnt_top_coder", 0, nbpascodeur);
    }

    @Override
    public void set_staticParam_codeur_inhib_actif(final boolean enabled)
    {
        bufferMapper.setBoolean("codeur_inhib_actif", 0, enabled);
    }
}
