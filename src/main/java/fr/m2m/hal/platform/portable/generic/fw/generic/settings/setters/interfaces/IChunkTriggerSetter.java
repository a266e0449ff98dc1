package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/**
 * Acquisition trigger: software timer (period in ms) or one of the coders (step count).
 */
public interface IChunkTriggerSetter
{
    enum Sq_acq_mode
    {
        TIMER_SOFT,
        CODEUR1,
        CODEUR2,
        CODEUR3
    }

    void set_staticParam_sq_acq_mode(Sq_acq_mode mode);

    void set_staticParam_c_timer_soft(int freqtimer);

    void set_staticParam_c_timer_soft_visualization(int freqtimer);

    void set_staticParam_c_cnt_top_coder(int nbpascodeur);

    void set_staticParam_codeur_inhib_actif(boolean enabled);
}
