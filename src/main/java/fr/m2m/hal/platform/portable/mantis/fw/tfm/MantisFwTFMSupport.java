/*
 * Assembles firmware support for the TFM mode. It loads firmware properties from the firmware root
 * and builds platform tools sized by the platform's phased-array channel limits. Both go to a
 * tools object and to a settings generator that also reads groups.csv and settings.csv from the
 * same root. The public constructor derives the properties and tools first, then delegates to the
 * private one so the same two instances reach the superclass, the tools and the generator.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.properties.MantisFwTFMProperties;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.settings.MantisFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.tools.MantisFwTFMTools;

import java.io.File;

public class MantisFwTFMSupport extends FirmwareGenericSupport {

  /**
   * Tools are sized from three platform limits, passed in this order: total, reception and
   * emission phased-array channel counts.
   */
  public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties, IFIRComputer firComputer) {
    return new GekkoGenericFwTFMPlatformTools(useEmulation,
        platformProperties.getCountOfPAChannelMax(),
        platformProperties.getCountOfPAChannelReceptionMax(),
        platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
  }

  public static IHALFirmwareProperties createFwProperties(File fwRoot) {
    MantisFwTFMProperties fwProperties = new MantisFwTFMProperties();
    // Both files are resolved against fwRoot; fw.properties is passed first and
    // fw_auto_generated.properties second.
    fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
    return fwProperties;
  }


  public MantisFwTFMSupport(File fwRoot,
                            ISettingsAjuster settingsAjuster,
                            IDataProvider dataProvider,
                            IPlatformGenericPropertiesGen1 platformProperties,
                            boolean useEmulation,
                            ICalibrationManager calibrationManager,
                            IFIRComputer firComputer) {
      // The cast succeeds only if MantisFwTFMProperties implements IGekkoFwTFMProperties;
      // otherwise construction fails with ClassCastException.
      this(fwRoot, settingsAjuster, dataProvider, platformProperties, (IGekkoFwTFMProperties) createFwProperties(fwRoot),
           createPlatformTools(useEmulation, platformProperties, firComputer), calibrationManager, firComputer);
  }

  private MantisFwTFMSupport(File fwRoot,
                             ISettingsAjuster settingsAjuster,
                             IDataProvider dataProvider,
                             IPlatformGenericPropertiesGen1 platformProperties,
                             IGekkoFwTFMProperties fwProperties,
                             IPlatformTools tools,
                             ICalibrationManager calibrationManager,
                             IFIRComputer firComputer) {
    // groups.csv and settings.csv are resolved against fwRoot, so every firmware input comes from
    // one directory.
    super(fwRoot, fwProperties,
          new MantisFwTFMTools(fwProperties, tools),
          new MantisFwTFMSettingsGenerator(
                fwProperties,
                fwRoot,
                new File(fwRoot, "groups.csv"),
                new File(fwRoot, "settings.csv"),
                settingsAjuster,
                tools,
                dataProvider,
                platformProperties,
                calibrationManager,
                firComputer));
  }

}
