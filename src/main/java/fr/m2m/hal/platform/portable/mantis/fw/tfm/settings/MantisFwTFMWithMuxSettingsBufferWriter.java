/*
 * Settings buffer writer for this firmware's multiplexed TFM mode that adds one static parameter,
 * the conventional emission/reception switch, to the generic writer. The switch is written by name
 * through the buffer mapper.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsBufferWriter;

public class MantisFwTFMWithMuxSettingsBufferWriter extends GenericFwTFMWithMuxSettingsBufferWriter {

  public MantisFwTFMWithMuxSettingsBufferWriter(IBufferMapperSupport bufferMapperSupport,
                                                IGekkoFwTFMProperties properties,
                                                int countOfMUXPAChannelReceptionMax, int countOfPAChannelMax,
                                                IPlatformProperties platformProperties) {
    super(bufferMapperSupport, properties, countOfMUXPAChannelReceptionMax, countOfPAChannelMax, platformProperties);
  }

  // The firmware flag is active-low: it is written inverted.
  public void set_staticParam_conv_er_switch(boolean enable) {
    // Index 0 of conv_er_switch gets the inverse: enable true stores false, and enable false
    // stores true.
    getBufferMapperSupport().setBoolean("conv_er_switch", 0, !enable);
  }

}
