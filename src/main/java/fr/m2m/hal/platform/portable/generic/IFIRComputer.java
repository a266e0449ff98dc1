package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.settings.data.interfaces.IFIR;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;

/**
 * Computes the FIR coefficients of a reception.
 */
public interface IFIRComputer
{
    /**
     * @param transducerR reception the filter applies to
     * @param fir         filter settings
     * @return the coefficients, or null when no filter is applied
     */
    FIRCoeff computeFIR(ITransducerReception transducerR, IFIR fir);
}
