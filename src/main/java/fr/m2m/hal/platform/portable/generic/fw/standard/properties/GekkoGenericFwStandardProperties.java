/*
 * Extends the generic firmware properties with two double offsets read from a PropertiesHelper
 * under the PropertyNames enum keys, and exposes them through plain getters.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.properties;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.properties.GekkoGenericFwGenericProperties;

public abstract class GekkoGenericFwStandardProperties extends GekkoGenericFwGenericProperties implements IGekkoGenericFwStandardProperties
{
	public enum PropertyNames
	{
		ConvGainAnaOffset,
		ConvGainNum1Offset
	}

	private double convGainAnaOffset;
	private double convGainNum1Offset;

	protected GekkoGenericFwStandardProperties(int frameVersion)
	{
		super(frameVersion);
	}

	@Override
	protected void loadProperties(PropertiesHelper props)
	{
		// The parent loads its values first and these two are read after it; until loadProperties
		// runs, both fields keep Java's default of 0.0.
		super.loadProperties(props);

		this.convGainAnaOffset = props.getDouble(PropertyNames.ConvGainAnaOffset);
		this.convGainNum1Offset = props.getDouble(PropertyNames.ConvGainNum1Offset);
	}

	public double getConvGainAnaOffset() { return convGainAnaOffset; }
	public double getConvGainNum1Offset() { return convGainNum1Offset; }
}
