/*
 * Holds Gen1-specific platform settings on top of the generic property set. These are an
 * apodization enable flag and five coefficients, A0 to A4. loadProperties reads them after the
 * base class has loaded its own keys, and the FIR apodization getters return them unchanged. The
 * class also supplies an OS description whose revision comes from hardware identification unless
 * emulation is used, and it reports the 50 ohm charge as off. Until loadProperties runs, the
 * getters return the Java field defaults, false and 0.0.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IOSProperties;

/**
 * Properties for generic GEN1 platform.
 */
public abstract class PlatformGenericPropertiesGen1 extends PlatformGekkoGenericProperties implements IPlatformGenericPropertiesGen1 {

    // *********************************************************************************************
    // members
    // *********************************************************************************************

    // Apodisation
    private boolean apodizationEnabled;
    /**
     * Stored exactly as read from the properties. No range or consistency checks are applied here.
     */
    private double apodizationCoafA4;
    private double apodizationCoafA3;
    private double apodizationCoafA2;
    private double apodizationCoafA1;
    private double apodizationCoafA0;



    // *********************************************************************************************
    // constructor
    // *********************************************************************************************

    /**
     * Constructor.
     *
     * @param useEmulation use emulation ?
     * @param muxUS underlying US multiplexer
     */
    protected PlatformGenericPropertiesGen1(boolean useEmulation, EnumMuxUS muxUS) {
        super(useEmulation, muxUS);
    }

    // *********************************************************************************************
    // specific method of GEN1
    // *********************************************************************************************

    @Override
    protected IOSProperties createOSProperties(boolean useEmulation) {
        // The anonymous object captures useEmulation, and it reads the OS revision once, when the
        // object is created, not on each call.
        return new IOSProperties() {

            // In emulation the hardware is not queried and -1 is stored instead.
            final int osRevision = useEmulation ? -1 : HwIdentification.get().getOSRevision();

            public Revision getRevision() {
                // Only revision 0 maps to A. Any other value, including the -1 stored under
                // emulation, gives B; for example, OS revision 3 yields B.
                switch (osRevision) {
                    case 0:
                        return Revision.A;
                    default:
                        return Revision.B;
                }
            }

            public boolean hasWindowsAccessSession() {
                // True only on real hardware whose revision is not A. A real system with revision
                // 0 gives false, revision 1 gives true, and emulation always gives false.
                return !useEmulation && getRevision() != Revision.A;
            }

            public boolean isRealSystem() {
                return !useEmulation;
            }
        };
    }

    // *********************************************************************************************
    // specific method of GEN1
    // *********************************************************************************************

    @Override
    public boolean useCharge50Ohm() {
        // Gen1 has no property for a 50 ohm charge and always reports it as off, whatever the
        // loaded properties contain.
        return false;
    }

    // *********************************************************************************************
    // Apodization
    // *********************************************************************************************

    @Override
    protected void loadProperties(PropertiesHelper props) {
        // The base keys are loaded before the apodization keys. The flag is read without a
        // fallback value, unlike the 50 ohm flag in Gen2.
        super.loadProperties(props);

        // Apodisation
        this.apodizationEnabled = props.getBool(PlatformGekkoGenericProperties.PropertyNames.ApodizationEnabled);
        this.apodizationCoafA0 = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ApodizationCoafA0);
        this.apodizationCoafA1 = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ApodizationCoafA1);
        this.apodizationCoafA2 = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ApodizationCoafA2);
        this.apodizationCoafA3 = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ApodizationCoafA3);
        this.apodizationCoafA4 = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ApodizationCoafA4);
    }

    /**
     * This and the coefficient getters below return the values stored by the last loadProperties
     * call.
     */
    @Override
    public boolean getFIRApodizationEnabled() {
        return this.apodizationEnabled;
    }

    @Override
    public double getFIRApodizationCoefA0() {
        return this.apodizationCoafA0;
    }

    @Override
    public double getFIRApodizationCoefA1() {
        return this.apodizationCoafA1;
    }

    @Override
    public double getFIRApodizationCoefA2() {
        return this.apodizationCoafA2;
    }

    @Override
    public double getFIRApodizationCoefA3() {
        return this.apodizationCoafA3;
    }

    @Override
    public double getFIRApodizationCoefA4() {
        return this.apodizationCoafA4;
    }

}
