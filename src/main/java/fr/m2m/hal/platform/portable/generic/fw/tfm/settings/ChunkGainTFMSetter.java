/*
 * Writes per-timeslot gain values for TFM acquisition into named buffer fields, turning decibel
 * settings into the coefficients and mode bits stored there, using offsets and thresholds from the
 * firmware properties.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGainTFMSetter;

public class ChunkGainTFMSetter implements IChunkGainTFMSetter
{
	private final IBufferMapper bufferMapper;
	private final IGekkoFwTFMProperties fwProperties;

	/**
	 * COEFF_GN is the coefficient for 0 dB, and COEFF_MAX is the cap applied in getGainNumCoeff.
	 */
	private final int COEFF_MAX = (int) Math.pow(2, 24);
	private final int COEFF_GN = (int) Math.pow(2, 10);

	public ChunkGainTFMSetter(final IBufferMapper bufferMapper, final IGekkoFwTFMProperties fwProperties)
	{
		this.bufferMapper = bufferMapper;
		this.fwProperties = fwProperties;
	}

	@Override
	public void set_dynamicParam_gain(final boolean isPA, final boolean isTOFD, final int numtimeslot, final double ana, final double num)
	{
		// The analog value is stored twice: shifted by the TFM analog offset at 0.1 resolution,
		// and unshifted in dB at 0.01.
		this.bufferMapper.setSignedValue("daca_offset", numtimeslot, this.bufferMapper.round((ana + this.fwProperties.getTFMGainAnaOffset()), 0.1));
		this.bufferMapper.setSignedValue("daca_offset_db", numtimeslot, this.bufferMapper.round(ana, 0.01));
		if (isPA && fwProperties.useAnalogicGainRSBImprovement())
		{
			int lnaMode;
			// The threshold is compared with the offset-adjusted gain, not the raw value; below it
			// the LNA mode is 2, otherwise 1.
			if ((ana + this.fwProperties.getTFMGainAnaOffset()) < this.fwProperties.getAnalogicGainPAThreshold1())
			{
				lnaMode = 2;
			} else {
				lnaMode = 1;
			}

			this.bufferMapper.setUnsignedValue("pa_afe_lna_gain", numtimeslot, lnaMode);
		} else if (!isPA) {
			double offsetNum;
			if (this.fwProperties.useAnalogicGainPERSBImprovement())
			{
				if (ana < this.fwProperties.getAnalogicGainPEThreshold())
				{
					this.bufferMapper.setUnsignedValue("cv_vca2615_g", numtimeslot, 0);
					offsetNum = this.fwProperties.getAnalogicGainPE_Low_Offset();
				} else {
					this.bufferMapper.setUnsignedValue("cv_vca2615_g", numtimeslot, 1);
					offsetNum = this.fwProperties.getAnalogicGainPE_High_Offset();
				}
			} else {
				final int convControlBits;
				if (isTOFD)
				{
					convControlBits = this.fwProperties.getAnalogicGainPE_High_Sensitivity();
				} else {
					convControlBits = this.fwProperties.getAnalogicGainPE_Low_Sensitivity();
				}
				offsetNum = 0.0;
				this.bufferMapper.setUnsignedValue("a0_conv_control_bits", numtimeslot, convControlBits);
			}
			// The digital gain coefficient includes the offset chosen above, which is 0 on the
			// conversion control bits path.
			this.bufferMapper.setUnsignedValue("dg_gain_value", numtimeslot, getGainNumCoeff(num + offsetNum));
		}
		this.bufferMapper.setUnsignedValue("dg_gain_value_db", numtimeslot, this.bufferMapper.round(num, 0.01));
	}

	@Override
	public void set_dynamicParam_dg_gain_ajust_value(final boolean isPA, final int numtimeslot, final double db)
	{
		// PA always gets the 0 dB coefficient of 1024, while the dB field still records the
		// requested value.
		this.bufferMapper.setUnsignedValue("dg_gain_ajust_value", numtimeslot, (isPA ? getGainNumCoeff(0d) : getGainNumCoeff(db)));
		this.bufferMapper.setUnsignedValue("dg_gain_ajust_value_db", numtimeslot, this.bufferMapper.round(db, 0.01));
	}

	@Override
	public void set_dynamicParam_tfm_data_scale_factor(final int numtimeslot, final double db)
	{
		// Adding 0.5 before the cast rounds to nearest; with a 0 dB value of 1000, 6 dB gives
		// 1995.26 and stores 1995.
		final int tfmDataScaleFactor = (int)(this.fwProperties.getTFMDataScaleFactor0dBValue() * Math.pow(10d, (db / 20d)) + 0.5);

		this.bufferMapper.setUnsignedValue("tfm_data_scale_factor", numtimeslot, tfmDataScaleFactor);
	}

	/**
	 * @return coeff
	 */
	private int getGainNumCoeff(final double gainDecibel)
	{
		// Converts dB to an amplitude ratio times 1024 and rounds, so 20 dB gives 10240; ratios
		// above 2^14 (about 84.3 dB) are clamped to 2^24.
		final int coeff = (int)(COEFF_GN * Math.pow(10, gainDecibel / 20) + 0.5);
		return (coeff > COEFF_MAX) ? COEFF_MAX : coeff;
	}
}
