/*
 * Writes the number of active salvos and each salvo's last global timeslot index as static values
 * at index 0.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;

/**
 * Writes the active salvo count and, for salvo id (1 for the first), its last global timeslot
 * under indice_time_slot_max_rafale<id>.
 */
public class ChunkSalvoInfoSetter implements IChunkSalvoInfoSetter
{
    private final IBufferMapper bufferMapper;

    public ChunkSalvoInfoSetter(final IBufferMapper bufferMapper)
    {
        this.bufferMapper = bufferMapper;
    }

    @Override
    public void set_staticParam_indice_time_slot_max_rafale(final int id, final int indicetimeslotmaxrale)
    {
        // id is appended as given, without + 1, so salvo 1 writes indice_time_slot_max_rafale1,
        // and an id of 0 would name indice_time_slot_max_rafale0.
        bufferMapper.setUnsignedValue("indice_time_slot_max_rafale" + id, 0, indicetimeslotmaxrale);
    }

    @Override
    public void set_staticParam_rafales_actives_qty(final int salvoCount)
    {
        bufferMapper.setUnsignedValue("rafales_actives_qty", 0, salvoCount);
    }
}
