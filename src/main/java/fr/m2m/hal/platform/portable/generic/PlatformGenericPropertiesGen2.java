/*
 * Holds Gen2-specific settings on top of the generic property set. These are a 50 ohm charge
 * switch with its own pulse tension limits, a minimum FIR frequency for enabling IIR, and maximum
 * pulser and converter intensities. loadProperties reads all of them after the base class has
 * loaded its own keys. When the switch is on, the four pulse tension getters return the 50 ohm
 * values instead of the base ones, so the switch chooses between two sets of limits. The OS
 * description is fixed to revision A with no Windows access session.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IOSProperties;

/**
 * Properties for generic GEN2 platform.
 */
public abstract class PlatformGenericPropertiesGen2 extends PlatformGekkoGenericProperties implements IPlatformGenericPropertiesGen2 {

    // *********************************************************************************************
    // members - GEN 2
    // *********************************************************************************************

    // Charge 50 Ohm
    private boolean useCharge50Ohm;
    /**
     * These four limits are read whenever properties load, but they are returned only while
     * useCharge50Ohm() is true. Otherwise the base limits apply.
     */
    private double paPulseTensionMin50Ohm;
    private double paPulseTensionMax50Ohm;
    /**
     * The firmware-setting limits are kept separately from the public minimum and maximum, and
     * only protected getters expose them.
     */
    private double paPulseTensionMinSettingFw50Ohm;
    private double paPulseTensionMaxSettingFw50Ohm;

    // FIR IIR
    private double firFreqMinEnableIIR;

    // Intensities
    private double paPulserIntensityMax;
    /**
     * The intensity maxima are not affected by the 50 ohm switch. They are returned exactly as
     * loaded.
     */
    private double paPulserGroupIntensityMax;
    private double convPulserIntensityMax;

    // *********************************************************************************************
    // constructor
    // *********************************************************************************************

    /**
     * Constructor.
     *
     * @param useEmulation use emulation ?
     * @param muxUS underlying US multiplexer
     */
    protected PlatformGenericPropertiesGen2(boolean useEmulation, EnumMuxUS muxUS) {
        super(useEmulation, muxUS);
    }

    // *********************************************************************************************
    // specific method of GEN2
    // *********************************************************************************************

    @Override
    protected IOSProperties createOSProperties(boolean useEmulation) {
        // Unlike Gen1, no hardware identification is queried. The revision is the same with or
        // without emulation.
        return new IOSProperties() {

            public Revision getRevision() {
                return Revision.A;
            }

            public boolean hasWindowsAccessSession() {
                // Always false, even on a real system.
                return false;
            }

            public boolean isRealSystem() {
                return !useEmulation;
            }
        };
    }

    // *********************************************************************************************
    // Protected methods - GEN 2
    // *********************************************************************************************

    @Override
    protected void loadProperties(PropertiesHelper props) {
        // The base keys are loaded first. The values read below are used by the overrides that may
        // replace base limits.
        super.loadProperties(props);

        // Charge 50 Ohm
        this.useCharge50Ohm = props.getBool(PlatformGekkoGenericProperties.PropertyNames.UseCharge50Ohm, false);
        this.paPulseTensionMin50Ohm = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulseTensionMin_50Ohm);
        this.paPulseTensionMax50Ohm = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulseTensionMax_50Ohm);
        this.paPulseTensionMinSettingFw50Ohm = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulseTensionMin_50Ohm_SettingFw);
        this.paPulseTensionMaxSettingFw50Ohm = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulseTensionMax_50Ohm_SettingFw);

        // FIR IIR
        this.firFreqMinEnableIIR = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.FIRFreqMinEnableIIR);

        // Intensities
        this.paPulserIntensityMax = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulserIntensityMax);
        this.paPulserGroupIntensityMax = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.PaPulserGroupIntensityMax);
        this.convPulserIntensityMax = props.getDouble(PlatformGekkoGenericProperties.PropertyNames.ConvPulserIntensityMax);
    }

    // *********************************************************************************************
    // Charge 50 Ohm
    // *********************************************************************************************

    @Override
    public boolean useCharge50Ohm() {
        // The tension getters call this method rather than reading the field directly, so a
        // subclass that overrides it also switches which limits they return.
        return this.useCharge50Ohm;
    }

    @Override
    public double getPaPulseTensionMin() {
        // For example, if the switch is on and the 50 ohm minimum was loaded as 20.0, this returns
        // 20.0. If the switch is off, it returns whatever the base class gives.
        return useCharge50Ohm() ? this.paPulseTensionMin50Ohm : super.getPaPulseTensionMin();
    }

    @Override
    public double getPaPulseTensionMax() {
        return useCharge50Ohm() ? this.paPulseTensionMax50Ohm : super.getPaPulseTensionMax();
    }

    /**
     * This works the same way as the public getters but for the firmware-setting minimum. It is
     * protected, so only subclasses and the base class see the switched value.
     */
    @Override
    protected double getPaPulseTensionMinSettingFw() {
        return useCharge50Ohm() ? this.paPulseTensionMinSettingFw50Ohm : super.getPaPulseTensionMinSettingFw();
    }

    @Override
    protected double getPaPulseTensionMaxSettingFw() {
        // This mirrors the minimum above for the firmware-setting maximum.
        return useCharge50Ohm() ? this.paPulseTensionMaxSettingFw50Ohm : super.getPaPulseTensionMaxSettingFw();
    }

    // *********************************************************************************************
    // FIR IIR
    // *********************************************************************************************

    @Override
    public double getFIRFreqMinEnableIIR() {
        // Returned exactly as loaded, and it does not depend on the 50 ohm switch.
        return this.firFreqMinEnableIIR;
    }

    // *********************************************************************************************
    // Properties (Pulser intensity, Converter Intensity)
    // *********************************************************************************************

    @Override
    public double getPaPulserIntensityMax() {
        // This and the two getters below return the intensity maxima stored by the last
        // loadProperties call.
        return this.paPulserIntensityMax;
    }

    @Override
    public double getPaPulserGroupIntensityMax() {
        return this.paPulserGroupIntensityMax;
    }

    @Override
    public double getConvPulserIntensityMax() {
        return this.convPulserIntensityMax;
    }

}
