package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Salvo count and last global timeslot of each salvo.
 */
public interface IChunkSalvoInfoSetter
{
    void set_staticParam_indice_time_slot_max_rafale(int id, int indicetimeslotmaxrale);

    void set_staticParam_rafales_actives_qty(int salvoCount);
}
