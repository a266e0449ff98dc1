/*
 * Gives fixed Gen1 analogic-gain answers on top of the TFM firmware properties, loading nothing
 * itself. Both improvement switches return false, every PA and PE threshold or offset getter
 * throws, and the two PE sensitivities are constants. Callers should check a switch before asking
 * for its values.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.properties;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.tfm.properties.GekkoGenericFwTFMProperties;

/**
 * This class represents shared properties between std FW and tfm FW. This
 * class handles required properties for Gen1 tag.
 */
public abstract class GekkoGenericFwTFMPropertiesGen1 extends
        GekkoGenericFwTFMProperties implements IGekkoGenericFwGenericProperties {

    /**
     * Constructor for most inherited classes
     * 
     * @param frameVersion
     *            Frame version used
     */
    protected GekkoGenericFwTFMPropertiesGen1(final int frameVersion) {
        super(frameVersion);
    }

    @Override
    public boolean useAnalogicGainRSBImprovement() {
        // Always false, so a caller that checks first never reaches the throwing PA getters.
        return false;
    }

    @Override
    public double getAnalogicGainPAOffset1() {
        // The exception is unchecked, since no throws clause is declared, so misuse only shows at
        // run time.
        throw new HALInternalException(
                "Analogic Gain RSB Improvement Not supported");
    }

    @Override
    public double getAnalogicGainPAOffset2() {
        throw new HALInternalException(
                "Analogic Gain RSB Improvement Not supported");
    }

    @Override
    public double getAnalogicGainPAThreshold1() {
        throw new HALInternalException(
                "Analogic Gain RSB Improvement Not supported");
    }

    @Override
    public boolean useAnalogicGainPERSBImprovement() {
        // False pairs with the PE threshold and offset getters below, all of which throw.
        return false;
    }

    @Override
    public double getAnalogicGainPEThreshold() {
        throw new HALInternalException(
                "Analogic Gain PE RSB Improvement Not supported");
    }

    @Override
    public double getAnalogicGainPE_Low_Offset() {
        throw new HALInternalException(
                "Analogic Gain PE RSB Improvement Not supported");
    }

    @Override
    public double getAnalogicGainPE_High_Offset() {
        throw new HALInternalException(
                "Analogic Gain PE RSB Improvement Not supported");
    }

    @Override
    public int getAnalogicGainPE_Low_Sensitivity() {
        // Gen1 low sensitivity is 8289; the Gen2 classes return 2145 from this getter instead.
        return 8289;// Default Value
    }

    @Override
    public int getAnalogicGainPE_High_Sensitivity() {
        return 26209;// Default Value
    }
}
