package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Channel whose signal a timeslot sends up: the PA summation or one conventional channel.
 */
public interface IChunkSumMuxSetter
{
    enum Voie_remontee
    {
        PA,
        CV1,
        CV2,
        CV3,
        CV4
    }

    void set_dynamicParam_sum_mux_pc(int numtimeslot, Voie_remontee voie);
}
