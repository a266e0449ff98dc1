/*
 * Specializes the chunk digitization setter for ATFM firmware. The two dynamic delay setters
 * accept only a sampling frequency of exactly 100 and throw before delegating otherwise, while the
 * depth setter writes its point count directly. The static sampling setter snaps the requested
 * frequency to the nearest supported entry, picks a matching IIR numerator/denominator pair,
 * enables the IIR and writes the coefficients and the sampling coefficient through the buffer
 * mapper.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.implementations.ChunkDigitizationPASetter;

/**
* Class ATFMChunkDigitizationPASetter
*/
public class ATFMChunkDigitizationPASetter extends ChunkDigitizationPASetter
{
	// -----------------------
	// Constructors
	// -----------------------

	public ATFMChunkDigitizationPASetter(IPlatformProperties platformProperties, IBufferMapper bufferMapper, Tools.EPAType paType)
	{
		super(platformProperties, bufferMapper, paType);
	}
	// -----------------------
	// Dynamic parameters
	// -----------------------

	@Override
	public void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency)
	{
		// Exact double comparison: 100.0 passes, while 99.99 or 50 throw before any value is
		// written.
		if (samplingFrequency != 100)
			throw new HALInvalidValueException("samplingFrequency", samplingFrequency);
		super.set_dynamicParam_sq_digit_delay(timeslotIdx, delay, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_pa_pipe_delay(int numtimeslot, double time_us, double samplingFrequency)
	{
		if (samplingFrequency != 100)
			throw new HALInvalidValueException("samplingFrequency", samplingFrequency);
		super.set_dynamicParam_pa_pipe_delay(numtimeslot, time_us, samplingFrequency);
	}

	@Override
	public void set_dynamicParam_sq_digit_depth(int numtimeslot, int nbpoints)
	{
		// Writes the point count unchanged to sq_digit_depth at the given time-slot index, with no
		// frequency check.
		bufferMapper.setUnsignedValue("sq_digit_depth", numtimeslot, nbpoints);
	}

	// -----------------------
	// Static parameters
	// -----------------------

	public static enum EnumSamplingFrequency
	{
		/**
		 * Each entry pairs a frequency in MHz with the coefficient written to gl_sampling_pa,
		 * which equals 100 / frequency − 1; for example, 25 MHz gives 3 and 6.25 MHz gives 15.
		 */
		F100MHZ(100, 0), F50MHZ(50, 1), F25MHZ(25, 3), F12_5MHZ(12.5, 7), F6_25MHZ(6.25, 15);

		private final int samplingCoeff;
		private final double samplingFrequency;

		EnumSamplingFrequency(double samplingFrequency, int samplingCoeff)
		{
			this.samplingFrequency = samplingFrequency;
			this.samplingCoeff = samplingCoeff;
		}

		public int getSamplingCoeff()
		{
			return samplingCoeff;
		}

		public double getSamplingFrequency()
		{
			return samplingFrequency;
		}

		/**
		 * Scans every entry and keeps the first one with the strictly smallest absolute gap, so a
		 * tie keeps the earlier, higher frequency: 37.5 is 12.5 from both 50 and 25 and yields
		 * F50MHZ. A NaN request never passes the comparison, leaving bestIdx at -1 so the array
		 * access throws.
		 */
		public static EnumSamplingFrequency findBestValueFor(double samplingFrequency)
		{
			EnumSamplingFrequency[] values = EnumSamplingFrequency.values();
			double bestGap = Double.MAX_VALUE;
			int bestIdx = -1;
			for (int idx = 0, max = values.length; idx < max; idx++)
			{
				double gap = Math.abs(values[idx].getSamplingFrequency() - samplingFrequency);
				if (gap < bestGap)
				{
					bestGap = gap;
					bestIdx = idx;
				}
			}
			EnumSamplingFrequency result = values[bestIdx];
			// The nearest entry is returned even when it is far off; only a log line is printed.
			// For example, 98 maps to 100 with a gap of 2 > 0.98 and warns, while 99.5 (gap 0.5 <
			// 0.995) stays silent.
			if (bestGap > samplingFrequency * 0.01)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("WARNING: Gap between sampling frequency expected and setted is greater than 1% ! ");
				sb.append("(Expected: ");
				sb.append(samplingFrequency);
				sb.append("MHz");
				sb.append(" ; Setted: ");
				sb.append(result.getSamplingFrequency());
				sb.append("MHz");
				sb.append(" ; Gap: ");
				sb.append(bestGap);
				sb.append("MHz)");

				LogSettings.printLn(sb.toString());
			}

			return result;
		}
	};

	@Override
	public void set_staticParam_gl_sampling_pa(double freq)
	{
		// Find the samplingFrequency in the list.
		EnumSamplingFrequency enumSamplingFrequency = EnumSamplingFrequency.findBestValueFor(freq);
		// Set the registered all parameters for the given samplingfrequency
		int pa_iir_coeff_num;
		int pa_iir_coeff_den;
		// Each supported frequency has its own coefficient pair; the default case throws only if a
		// constant exists without a case here.
		switch (enumSamplingFrequency)
		{
		case F100MHZ:
			pa_iir_coeff_num = 0x00007CDC;
			pa_iir_coeff_den = 0x000079B8;
			break;
		case F50MHZ:
			pa_iir_coeff_num = 0x000079DE;
			pa_iir_coeff_den = 0x000073BC;
			break;
		case F25MHZ:
			pa_iir_coeff_num = 0x00007445;
			pa_iir_coeff_den = 0x0000688B;
			break;
		case F12_5MHZ:
			pa_iir_coeff_num = 0x00006A54;
			pa_iir_coeff_den = 0x000054A8;
			break;
		case F6_25MHZ:
			pa_iir_coeff_num = 0x000059CE;
			pa_iir_coeff_den = 0x0000339C;
			break;
		default:
			throw new HALInvalidValueException("Sampling frequency", enumSamplingFrequency.toString());
		}
		// Fixed parameters common to all samplingFrequencies
		set_staticOrDynamicParam_iir_e(0, true);
		set_staticParam_pa_iir_coeff_num(pa_iir_coeff_num);
		set_staticParam_pa_iir_coeff_den(pa_iir_coeff_den);
		// Set the samplingFrequency
		bufferMapper.setUnsignedValue("gl_sampling_pa", 0, enumSamplingFrequency.getSamplingCoeff());
	}

	/**
	 * The coefficients are static, so they are always written at index 0.
	 */
	private void set_staticParam_pa_iir_coeff_num(int value)
	{
		bufferMapper.setUnsignedValue("pa_iir_coeff_num", 0, value);
	}

	private void set_staticParam_pa_iir_coeff_den(int value)
	{
		bufferMapper.setUnsignedValue("pa_iir_coeff_den", 0, value);
	}

}
