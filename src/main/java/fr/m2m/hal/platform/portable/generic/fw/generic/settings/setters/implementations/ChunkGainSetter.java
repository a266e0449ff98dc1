/*
 * Turns analog and digital gains in dB into register values for one timeslot. The analog gain is
 * stored directly at two resolutions. Depending on the PA/PE mode and firmware flags, it may also
 * select an amplifier mode or control bits, and each mode choice comes with a dB offset. That
 * offset is added to the digital gain, which is then converted to a linear coefficient scaled by
 * 2^10 and capped at 2^24.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations;

import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainSetter;

public class ChunkGainSetter implements IChunkGainSetter
{
    private final IBufferMapper bufferMapper;
    private final int COEFF_MAX	= (int) Math.pow(2., 24.);
    private final int COEFF_GN	= (int) Math.pow(2., 10.);
    private final IGekkoGenericFwGenericProperties fwProperties;
    /**
     * Computed once from the buffer map, so a1_conv_control_bits is written only when that
     * register exists.
     */
    private final boolean a1ConvControlBitsExists;

    public ChunkGainSetter(IBufferMapper bufferMapper, IGekkoGenericFwGenericProperties fwProperties)
    {
        this.bufferMapper = bufferMapper;
        this.fwProperties = fwProperties;
        this.a1ConvControlBitsExists = bufferMapper.countParam("a1_conv_control_bits") > 0;
    }

    /**
     * "C'est cette fonction qui gère les gains"
     * @param ana 	gain analogique
     * @param num gain numerique (en dB)
     */
    @Override
    public void set_dynamicParam_gain(boolean isPA, boolean isTOFD, int numtimeslot, double ana, double num)
    {
        // Stays 0 unless a mode branch below sets it, as in PA mode without the improvement flag.
        double offsetNum = 0;

        // The analog gain is written signed twice, with rounding steps of 0.1 and 0.01, to two
        // separate registers.
        bufferMapper.setSignedValue("daca_offset", numtimeslot, bufferMapper.round(ana, 1. / 10.));
        bufferMapper.setSignedValue("daca_offset_db", numtimeslot, bufferMapper.round(ana, 1. / 100.));

        if(isPA && fwProperties.useAnalogicGainRSBImprovement())
        {
            final int lnaMode;
            // Below threshold 1 the LNA mode is 2 with offset 1; at or above it the mode is 1 with
            // offset 2.
            if (ana < fwProperties.getAnalogicGainPAThreshold1())
            {
                lnaMode = 2;
                offsetNum = fwProperties.getAnalogicGainPAOffset1();
            }
            else
            {
                lnaMode = 1;
                offsetNum = fwProperties.getAnalogicGainPAOffset2();
            }
            bufferMapper.setUnsignedValue("pa_afe_lna_gain", numtimeslot, lnaMode);
        }
        else if (!isPA)
        {
            if(fwProperties.useAnalogicGainPERSBImprovement())
            {
                // In PE mode with the improvement flag, the threshold picks cv_vca2615_g = 0 with
                // the low offset, or 1 with the high offset.
                if (ana < fwProperties.getAnalogicGainPEThreshold())
                {
                    bufferMapper.setUnsignedValue("cv_vca2615_g", numtimeslot, 0);
                    offsetNum = fwProperties.getAnalogicGainPE_Low_Offset();
                }
                else
                {
                    bufferMapper.setUnsignedValue("cv_vca2615_g", numtimeslot, 1);
                    offsetNum = fwProperties.getAnalogicGainPE_High_Offset();
                }
            }
            else
            {
                // Without that flag, TOFD selects the high-sensitivity bits and other PE shots the
                // low-sensitivity ones; no offset is added.
                final int convControlBits = isTOFD ? fwProperties.getAnalogicGainPE_High_Sensitivity() : fwProperties.getAnalogicGainPE_Low_Sensitivity();
                bufferMapper.setUnsignedValue("a0_conv_control_bits", numtimeslot, convControlBits);
                if(a1ConvControlBitsExists)
                    bufferMapper.setUnsignedValue("a1_conv_control_bits", numtimeslot, convControlBits);
            }
        }

        // The offset affects only the linear coefficient. The dB register on the next line stores
        // num without the offset.
        bufferMapper.setUnsignedValue("dg_gain_value", numtimeslot, getGainNumCoeff(num + offsetNum));
        bufferMapper.setUnsignedValue("dg_gain_value_db", numtimeslot, bufferMapper.round(num, 1./100.));
    }

    @Override
    public void set_dynamicParam_dg_gain_ajust_value(boolean isPA, int numtimeslot, double db)
    {
        bufferMapper.setUnsignedValue("dg_gain_ajust_value", numtimeslot, getGainNumCoeff(db));
        bufferMapper.setUnsignedValue("dg_gain_ajust_value_db", numtimeslot, bufferMapper.round(db, 1./100.));
    }


    private int getGainNumCoeff(double gainDecibel)
    {
        // The result is 1024 times 10^(dB/20), rounded half up. For example, 0 dB gives 1024 and 6
        // dB gives 2043.7, stored as 2043. The cap of 2^24 is reached near 84.3 dB.
        int coeff = (int) (COEFF_GN * Math.pow(10., gainDecibel / 20.) + 0.5);
        return coeff > COEFF_MAX ? COEFF_MAX : coeff;
    }
}
