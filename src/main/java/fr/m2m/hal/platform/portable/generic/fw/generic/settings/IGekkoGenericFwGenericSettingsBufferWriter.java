/*
 * Gathers the generic buffer writer and every chunk setter interface into one type, so a single
 * object can reset, fill and export a whole settings buffer. Its own methods add per-timeslot
 * controls for the averager, the FIR filter and emission summation, plus FIR coefficient sets
 * addressed by a set id. Each set_dynamicParam_ method and set_sum_em takes the timeslot first and
 * the value for that timeslot second.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkBlockSelectSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDACSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFMCSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameIdSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkFrameSizeSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSalvoInfoSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSaturationSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkSumMuxSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;

/**
 * Writer of the standard and TFM firmwares' settings: every chunk, plus averaging, FIR filter sets
 * (iteration = set id) and the emission summation.
 */
public interface IGekkoGenericFwGenericSettingsBufferWriter extends IGenericFwGenericSettingsBufferWriter, IChunkFrameIdSetter,
        IChunkFrameSizeSetter, IChunkTriggerSetter, IChunkDigitizationPASetter, IChunkSalvoInfoSetter, IChunkDACSetter,
        IChunkBlockSelectSetter, IChunkCoderSetter, IChunkTransducerCalibrationPASetter, IChunkCalibrationPASetter, IChunkFMCSetter,
        IChunkGateGeneralSetter, IChunkGateSignalSetter, IChunkTransducerCalibrationConvSetter, IChunkDigitizationConvSetter,
        IChunkGatePeakSetter, IChunkGainSetter, IChunkCalibrationConvSetter, IChunkSumMuxSetter, IChunkSaturationSetter
{
    /**
     * Switches the averager on or off for one timeslot; the iteration count is a separate field,
     * set by set_dynamicParam_avm_iter_nbr.
     */
    void set_dynamicParam_avm(int numtimeslot, boolean modemoyenneur);

    void set_dynamicParam_avm_iter_nbr(int numtimeslot, int nbiterationsmoyenneur);

    /**
     * Chooses by id which FIR coefficient set the timeslot uses; ids are the ones given to
     * set_fir_coeffs and clear_fir_coeffs.
     */
    void set_dynamicParam_fir_coeff_set_id(int numtimeslot, int idcourbe);

    void set_dynamicParam_fir_e(int numtimeslot, boolean modefir);

    /**
     * The boolean tells whether the timeslot's coefficients are treated as symmetric.
     */
    void set_dynamicParam_fir_s(int numtimeslot, boolean coeffssymetriques);

    /**
     * nbcoeffs is a count for this timeslot, not a set id.
     */
    void set_dynamicParam_fir_used_coeffs(int numtimeslot, int nbcoeffs);

    void set_dynamicParam_fir_mult_coeff(int numtimeslot, int nbcoeffs);

    /**
     * Stores a whole coefficient array under idSet; the array comes first and the id last, unlike
     * the per-timeslot setters.
     */
    void set_fir_coeffs(int[] fircoeffs, int idSet);

    /**
     * Clears the set stored under idSet, the same id set_fir_coeffs uses.
     */
    void clear_fir_coeffs(int idSet);

    /**
     * Turns emission summation on or off for one timeslot only.
     */
    void set_sum_em(int numtimeslot, boolean enabled);
}
