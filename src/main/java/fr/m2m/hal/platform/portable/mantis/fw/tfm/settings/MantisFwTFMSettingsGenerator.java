/*
 * Generates firmware settings for TFM acquisitions by extending the generic multiplexed TFM
 * generator. configure validates the salvoes and wraps the data in
 * MantisFwTFMDataGenericOverwritter when a conventional salvo's emission and reception map to
 * different real channels. It then runs the inherited configuration. Finally postConfigure writes
 * static flags and checks the multiplexer rule on phased-array reception channels. All writes go
 * through getSetter().
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.tools.MantisFwTFMTools;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MantisFwTFMSettingsGenerator extends GenericFwTFMWithMuxSettingsGenerator<MantisFwTFMWithMuxSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

  public MantisFwTFMSettingsGenerator(
      IGekkoFwTFMProperties fwProperties,
      File fwRoot,
      File settingsGroupCsv,
      File settingsCsv,
      ISettingsAjuster settingsAjuster,
      IPlatformTools tools,
      IDataProvider dataProvider,
      IPlatformGenericPropertiesGen1 platformProperties,
      ICalibrationManager calibrationManager,
      IFIRComputer firComputer) {
    // Builds the MantisFwTFMTools here so the private constructor can hand it to the superclass as
    // fwTools.
    this(
        fwProperties,
        fwRoot,
        settingsGroupCsv,
        settingsCsv,
        settingsAjuster,
        tools,
        new MantisFwTFMTools(fwProperties, tools),
        dataProvider,
        platformProperties,
        calibrationManager,
        firComputer);
  }

  private MantisFwTFMSettingsGenerator(
      IGekkoFwTFMProperties fwProperties,
      File fwRoot,
      File settingsGroupCsv,
      File settingsCsv,
      ISettingsAjuster settingsAjuster,
      IPlatformTools tools,
      IFwTFMTools fwTools,
      IDataProvider dataProvider,
      IPlatformGenericPropertiesGen1 platformProperties,
      ICalibrationManager calibrationManager,
      IFIRComputer firComputer) {
    super(
        platformProperties,
        fwProperties,
        settingsAjuster,
        tools,
        fwTools,
        dataProvider,
        new MantisFwTFMAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
        new MantisFwTFMWithMuxSettingsBufferWriter(
            createBufferMapperSupport(settingsGroupCsv, settingsCsv),
            fwProperties,
            platformProperties.getCountOfPAChannelReceptionMax(),
            platformProperties.getCountOfPAChannelMax(),
            platformProperties),
        calibrationManager,
        firComputer);
  }

  @Override
  protected void initializePulseVoltage(IFullSettingsDataGeneric data, ISettingsAjuster settingsAjuster) {
    // Pulse voltage setup is delegated to the shared helper, which writes through this generator's
    // setter.
    MantisFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster);
  }

  @Override
  protected void setTFMDimensions(ISalvoTFM salvo, int timeslotSettingIdxMin, int timeslotSettingIdxMax) {
    // The first array (a1) takes its dimensions from the TOF counts and the second (a2) from the
    // pixel counts.
    int pixel_qty_x_1 = salvo.getTofXCount();
    int pixel_qty_x_2 = salvo.getPixelXCount();
    int pixel_qty_zA_1 = salvo.getTofYCount();
    int pixel_qty_zA_2 = salvo.getPixelYCount();

    // The range is inclusive at both ends, so min equal to max writes one timeslot.
    for (int timeslotSettingsIdx = timeslotSettingIdxMin;
        timeslotSettingsIdx <= timeslotSettingIdxMax; timeslotSettingsIdx++) {
      getSetter().set_dynamicParam_ftp_pixel_qty_x_a1(timeslotSettingsIdx, pixel_qty_x_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_a1(timeslotSettingsIdx, pixel_qty_zA_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_x_a2(timeslotSettingsIdx, pixel_qty_x_2);
      getSetter().set_dynamicParam_ftp_pixel_qty_z_a2(timeslotSettingsIdx, pixel_qty_zA_2);
      // Totals are products; for example a TOF grid of 64 by 100 gives pixel_qty_a1 = 6400.
      getSetter().set_dynamicParam_ftp_pixel_qty_a1(timeslotSettingsIdx, pixel_qty_x_1 * pixel_qty_zA_1);
      getSetter().set_dynamicParam_ftp_pixel_qty_a2(timeslotSettingsIdx, pixel_qty_x_2 * pixel_qty_zA_2);
    }
  }

  @Override
  public void configure(IFullSettingsData fullData) {
    IFullSettingsDataGeneric fullSettings = (IFullSettingsDataGeneric) fullData;
    boolean convERSeparated = false;
    boolean salvoConvPresent = false;

    if (fullSettings.getSalvoes() != null) {
      // Only ISalvo entries are checked; other salvo kinds skip both validation and conventional
      // detection.
      for (ISalvoBase salvoBase : fullSettings.getSalvoes().stream().filter(s -> s instanceof ISalvo)
          .collect(
              Collectors.toList())) {
        // A salvo that mixes a phased-array and a conventional transducer is rejected before any
        // setting is written.
        if (salvoBase.getTransducerEmission().isPhasedArray() != salvoBase.getTransducerReception()
            .isPhasedArray()) {
          throw new HALSettingsGeneratorDataInvalidException(
              "A salvo can not use one PA and one Conv transducer !");
        }

        if (!salvoBase.getTransducerEmission().isPhasedArray()) {
          salvoConvPresent = true;
          // Only the first active channel of each side is compared; an empty active-channel set
          // makes next() throw NoSuchElementException.
          int activeChannelEmission = salvoBase.getTransducerEmission().getActiveChannels().iterator().next();
          int activeChannelReception = salvoBase.getTransducerReception().getActiveChannels().iterator().next();
          // The flag is reassigned for each conventional salvo, so the last one in list order
          // decides it; for example, emission mapping to 0 and reception mapping to 1 sets it to
          // true.
          convERSeparated = salvoBase.getTransducerEmission().getChannelMapping(activeChannelEmission)
              != salvoBase.getTransducerReception().getChannelMapping(activeChannelReception);
        }
      }

      // Wrapping happens only when a conventional salvo exists and the last one had differing real
      // channels.
      if (salvoConvPresent && convERSeparated) {
        fullSettings = new MantisFwTFMDataGenericOverwritter(fullSettings);
      }
    }

    super.configure(fullSettings);

    // Called last, so its static writes follow everything the inherited configuration wrote.
    postConfigure(convERSeparated, salvoConvPresent);
  }

  @Override
  protected void resetMuxConstraint(int countOfTotalTimeslots) {
    getSetter().resetMuxConstraint(countOfTotalTimeslots);
  }

  private void postConfigure(boolean convERSeparated, boolean salvoConvPresent) {
    IFullSettingsDataGeneric data = getCurrentSettings();
    getSetter().set_staticParam_pg_rx_override(data.isAlwaysRxModeEnabled());
    // conv_er_switch is written only when a conventional salvo exists; otherwise the buffer keeps
    // whatever it already holds.
    if(salvoConvPresent) {
      getSetter().set_staticParam_conv_er_switch(convERSeparated);
    }

    if (data.getSalvoes() != null) {
      for (ISalvoBase aSalvo : data.getSalvoes().stream().filter(s -> s instanceof ISalvo)
          .collect(Collectors.toList())) {

        // Each timeslot starts a fresh bitmask, so the rule applies per timeslot and only to
        // phased-array salvoes.
        for (int timeslotIdx = 0; timeslotIdx < aSalvo.getTimeslotCount(); timeslotIdx++) {
          ITimeslotBase timeslot = aSalvo.getTimeslot(timeslotIdx);
          if (aSalvo.getTransducerEmission().isPhasedArray()) {
            int muxChannels = 0;

            for (int channelIdx : timeslot.getReceptionActiveChannels()) {
              int realChannelIdx = aSalvo.getTransducerReception().getChannelMapping(channelIdx);
              // Real channels share a multiplexer entry when they are equal modulo 16; for
              // example, channels 3 and 19 both land on entry 3, so enabling both in one timeslot
              // throws.
              int muxChannelIdx = realChannelIdx % 16;
              int muxChannelFlag = 1 << muxChannelIdx;

              if ((muxChannels & muxChannelFlag) != 0) {
                throw new HALSettingsGeneratorDataInvalidException(
                    "Bad MUX sum active channel configuration (Try to enable two real channels connected on the same mux entry) !");
              }

              muxChannels |= muxChannelFlag;
            }
          }
        }
      }
    }
  }
}
