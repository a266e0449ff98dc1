/*
 * Holds Gen2 analogic-gain settings on top of the standard firmware properties, read from
 * configuration instead of fixed. loadProperties first lets the parent load its own values, then
 * fills the eight fields from a PropertiesHelper, using the PropertyNames constants as keys; the
 * getters just return those fields. The PE sensitivity getters depend on the loaded PE switch:
 * with it off they give constants, with it on they throw. Until loadProperties has run, every
 * field keeps its Java default, false or 0.0.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.standard.properties.GekkoGenericFwStandardProperties;

/**
 * This class represents shared properties between std FW and tfm FW.
 */
public abstract class GekkoGenericFwStandardPropertiesGen2 extends
        GekkoGenericFwStandardProperties implements
        IGekkoGenericFwGenericProperties {

    /**
     * Assigned only in loadProperties; the PA threshold and offset getters return their fields
     * whether this switch is true or false.
     */
    private boolean useAnalogicGainRSBImprovement;

    private double analogicGainPAThreshold1;

    private double analogicGainPAOffset1;

    private double analogicGainPAOffset2;

    private boolean useAnalogicGainPERSBImprovement;

    private double analogicGainPEThreshold;

    private double analogicGainPE_Low_Offset;

    private double analogicGainPE_High_Offset;

    private enum PropertyNames {

        /**
         * Each constant is the key for exactly one lookup in loadProperties: the two Use constants
         * go to getBool, the other six to getDouble.
         */
        UseAnalogicGainRSBImprovement, AnalogicGainPAThreshold1, AnalogicGainPAOffset1, AnalogicGainPAOffset2, UseAnalogicGainPERSBImprovement, AnalogicGainPEThreshold, AnalogicGainPE_Low_Offset, AnalogicGainPE_High_Offset
    };

    /**
     * Constructor for most inherited classes
     * 
     * @param frameVersion
     *            Frame version used
     */
    protected GekkoGenericFwStandardPropertiesGen2(final int frameVersion) {
        super(frameVersion);
    }

    @Override
    public boolean useAnalogicGainRSBImprovement() {
        return useAnalogicGainRSBImprovement;
    }

    @Override
    public double getAnalogicGainPAOffset1() {
        return analogicGainPAOffset1;
    }

    @Override
    public double getAnalogicGainPAOffset2() {
        return analogicGainPAOffset2;
    }

    @Override
    public double getAnalogicGainPAThreshold1() {
        return analogicGainPAThreshold1;
    }

    @Override
    public boolean useAnalogicGainPERSBImprovement() {
        return useAnalogicGainPERSBImprovement;
    }

    @Override
    public double getAnalogicGainPEThreshold() {
        return analogicGainPEThreshold;
    }

    @Override
    public double getAnalogicGainPE_Low_Offset() {
        return analogicGainPE_Low_Offset;
    }

    @Override
    public double getAnalogicGainPE_High_Offset() {
        return analogicGainPE_High_Offset;
    }

    @Override
    public int getAnalogicGainPE_Low_Sensitivity() {
        // With the PE switch off, which includes any call before loadProperties, the result is
        // 2145; with it on, this class has no value to give.
        if (!useAnalogicGainPERSBImprovement) {
            return 2145;// Default Value
        }
        // Declared without a throws clause, so this exception is unchecked; callers that enabled
        // the PE switch must not ask for the sensitivity.
        throw new HALUnsupportedOperationException();
    }

    @Override
    public int getAnalogicGainPE_High_Sensitivity() {
        if (!useAnalogicGainPERSBImprovement) {
            // The high default, 26209, is the same as in the Gen1 classes; only the low default
            // differs.
            return 26209;// Default Value
        }
        throw new HALUnsupportedOperationException();
    }

    @Override
    protected void loadProperties(final PropertiesHelper props) {
        // The parent's properties are loaded first, then the Gen2 fields; the read order among the
        // eight fields does not matter, since each assignment is independent.
        super.loadProperties(props);

        useAnalogicGainRSBImprovement = props
                .getBool(PropertyNames.UseAnalogicGainRSBImprovement);
        analogicGainPAOffset1 = props.getDouble(PropertyNames.AnalogicGainPAOffset1);
        analogicGainPAThreshold1 = props
                .getDouble(PropertyNames.AnalogicGainPAThreshold1);
        analogicGainPAOffset2 = props.getDouble(PropertyNames.AnalogicGainPAOffset2);
        useAnalogicGainPERSBImprovement = props
                .getBool(PropertyNames.UseAnalogicGainPERSBImprovement);
        analogicGainPEThreshold = props
                .getDouble(PropertyNames.AnalogicGainPEThreshold);
        analogicGainPE_Low_Offset = props
                .getDouble(PropertyNames.AnalogicGainPE_Low_Offset);
        analogicGainPE_High_Offset = props
                .getDouble(PropertyNames.AnalogicGainPE_High_Offset);
    }
}
