/*
 * Abstract settings buffer writer for the standard firmware. It declares the
 * transducer-calibration, digitization, gate and calibration chunk setter interfaces on top of the
 * generic writer, passes construction straight to it, and exposes the buffer held by the mapper
 * support.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.settings;

import fr.m2m.hal.fw.properties.IGekkoGenericFwGenericProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateGeneralSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGatePeakSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkGateSignalSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationConvSetter;

import java.nio.ByteBuffer;

public abstract class GekkoGenericFwStandardSettingsBufferWriter extends GekkoGenericFwGenericSettingsBufferWriter implements
	IChunkTransducerCalibrationConvSetter,
	IChunkDigitizationConvSetter,
	IChunkGateGeneralSetter,
	IChunkGateSignalSetter,
	IChunkGatePeakSetter,
	IChunkCalibrationConvSetter
{
	/**
	 * Coefficient counts published as public constants; this class does not read them itself.
	 */
	public static final int NB_COEFFS_LOI_RETARD_EMISSION_CV = 4;
	public static final int NB_COEFFS_DAC = 32;

	public GekkoGenericFwStandardSettingsBufferWriter(IPlatformProperties platformProperties, IGekkoGenericFwGenericProperties fwProperties, IBufferMapperSupport bufferMapperSupport, Tools.EPAType paType)
	{
		super(platformProperties, fwProperties, bufferMapperSupport, paType);
	}

	/**
	 * Delegates to the inherited bufferMapperSupport on every call, so callers get whatever buffer
	 * the mapper support holds at that moment rather than one stored in this class.
	 */
	@Override
	public ByteBuffer getBuff() { return bufferMapperSupport.getBuffer(); }
}
