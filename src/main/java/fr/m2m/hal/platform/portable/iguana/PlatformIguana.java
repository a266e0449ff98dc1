package fr.m2m.hal.platform.portable.iguana;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IIOManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen2;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.calibration.IguanaHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.iguana.controller.IguanaDataProvider;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.IguanaFwAutoTestSupport;
import fr.m2m.hal.platform.portable.iguana.fw.standard.IguanaFwStandardSupport;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IguanaFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.IguanaFwTFMSupport;
import fr.m2m.hal.platform.portable.iguana.fw.tfm.settings.IguanaFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Portable platform object for Iguana cards
 *
 */
public class PlatformIguana extends PlatformGenericGen2
{

  /****************************************************************************/
  /** private fields **/
  /****************************************************************************/

  private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
  private IAcquisitionInformationGenerator acquisitionInformationGenerator;
  private IHALFirmwareProperties fwPropertiesForAcquisitionInfo;
  private IPlatformTools toolsForAcquisitionInfo;
  private IIOManager ioManager;

  /****************************************************************************/
  /** constructor **/
  /****************************************************************************/

  /**
   * Constructor
   * 
   * @param halRoot where to find the HAL files
   * @param tmpRoot where to put temporary files
   * @param enumMuxUS mux device settings
   * @param useEmulation use the emulated services instead of hardware devices
   * @param hcmSystem HCM system client
   */
  public PlatformIguana(File halRoot, File tmpRoot, EnumMuxUS enumMuxUS, boolean useEmulation, IHCMSystem hcmSystem)
  {
    // Java requires the parent constructor to run first. So the mux type is checked only after the
    // parent and the properties were built with it.
    super(halRoot, tmpRoot, getPlatformDirName(), enumMuxUS, useEmulation, new PlatformIguanaProperties(enumMuxUS,
        useEmulation), hcmSystem, getFwCategoriesAvailable());

    // Check the HW configuration
    if (!((enumMuxUS == EnumMuxUS.MUX_32x128) || (enumMuxUS == EnumMuxUS.MUX_64x64)
        || (enumMuxUS == EnumMuxUS.MUX_64x128)))
    {
      throw new HALInternalException("Invalid MUX US type !");
    }

  }

  /****************************************************************************/
  /** private operations **/
  /****************************************************************************/

  /**
   * Get the the name of the HAL platform directory associated to the hardware version
   *
   * @return the platform directory
   */
  private static String getPlatformDirName()
  {
    // Revisions 0 and 1 give "Iguana". Higher revisions add a letter, e.g. 2 gives "Iguana_RevB"
    // and 3 gives "Iguana_RevC".
    final int rev = HwIdentification.get().getPlatformRevision();
    String platformDir = "Iguana";
    switch (rev)
    {
      case 0:
      case 1:
        // Revision 0 and 1 use the base directory
        break;
      default:
        // 2 -> B; 3 -> C; ...
        platformDir += "_Rev" + (char) ('A' + rev - 1);
        break;
    }
    LogSettings.printLn("Platforme name: " + platformDir);
    return platformDir;
  }

  /**
   * Create platform specific data provider.
   * 
   * @return platform specific dataprovider.
   */
  @Override
  protected IDataProvider createDataProvider()
  {
    return new IguanaDataProvider(getHalRootFile().getAbsolutePath(), getHCMSystem());
  }

  /**
   * Is the firmware compatible with the given software version id. Adjust software with firmware
   * settings.
   * 
   * @param swVersionId software version id.
   * @return true if compatible, false otherwise.
   */
  public boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId)
  {
    // Every software version is accepted; no check is made.
    return true;
  }

  /**
   * Get the {@link EnumPlatform} of this platform.
   * 
   * @return the {@link EnumPlatform}
   * @see fr.m2m.hal.platform.IPlatform#getPlatform()
   */
  public EnumPlatform getPlatform()
  {
    // This must stay consistent with PlatformIguanaProperties.getPlatform, which chooses between
    // the same two values.
    return isEmulationMode() ? EnumPlatform.IGUANA_EMU : EnumPlatform.IGUANA;
  }

  /**
   * Gets FW categories available on platform.
   * 
   * @return
   */
  private static List<EnumFirmwareCategory> getFwCategoriesAvailable()
  {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove categories.
    return Arrays.asList(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM, EnumFirmwareCategory.AUTOTEST);
  }

  /**
   * Gets the correct index for the firmware indexing system.
   * 
   * @param enumFirmwareCategory
   * @return index ranged from 0 to 4.
   */
  @Override
  protected int getCategoryIndex(EnumFirmwareCategory enumFirmwareCategory)
  {
    // The indices are 0, 2 and 4, so odd slots are never used by this platform. Any category
    // outside the three available ones throws.
    int categoryIndex;
    switch (enumFirmwareCategory)
    {
      case AUTOTEST:
        categoryIndex = 0;
        break;
      case STANDARD:
        categoryIndex = 2;
        break;
      case TFM:
        categoryIndex = 4;
        break;
      default:
        throw new HALInvalidValueException("Unhandled firmware category: " + enumFirmwareCategory);
    }

    return categoryIndex;
  }

  /**
   * @param dataProvider
   * @param platformProperties
   * @return
   */
  @Override
  protected IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
      IPlatformProperties platformProperties)
  {
    return new IguanaHardwareCalibrationManager(dataProvider, platformProperties, getDefaultCalibrationRootFile());
  }

  /**
   * @param category
   * @param useEmulation
   * @param fwRoot
   * @param settingsAjuster
   * @param dataProvider
   * @return
   */
  @Override
  protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation,
      File fwRoot,
      ISettingsAjuster settingsAjuster,
      IDataProvider dataProvider)
  {
    // The AUTOTEST support is built without the calibration manager and the FIR computer, unlike
    // TFM and STANDARD.
    switch (category)
    {
      case TFM:
        return new IguanaFwTFMSupport(fwRoot, this, dataProvider, getProperties(), useEmulation,
            getCalibrationManager(), getFIRComputer());
      case STANDARD:
        return new IguanaFwStandardSupport(fwRoot, this, dataProvider, getProperties(), useEmulation,
            getCalibrationManager(), getFIRComputer());
      case AUTOTEST:
        return new IguanaFwAutoTestSupport(fwRoot, dataProvider, getProperties(), useEmulation);
      default:
        throw new HALInvalidValueException("Firmware category", category.toString());
    }
  }

  /**
   * Compute acquisition information. Generates them from full settings, with platform used FIR.
   * 
   * @param category firmware category
   * @param fullSettingsGeneratorData full settings
   * @return
   */
  public IAcquisitionInformation
      getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData fullSettingsGeneratorData)
  {
    // relaunch all the objects creation process in case the category as changed
    if (category != firmwareCategoryForAcquisitionInfo)
    {
      // The cached generator belongs to one category, so it is dropped whenever the category
      // changes. This includes the first call, when no category is cached yet.
      firmwareCategoryForAcquisitionInfo = category;
      acquisitionInformationGenerator = null;
      fwPropertiesForAcquisitionInfo = null;
      toolsForAcquisitionInfo = null;
    }

    // Only TFM and STANDARD can produce acquisition information. AUTOTEST is an available category
    // but throws here.
    switch (firmwareCategoryForAcquisitionInfo)
    {
      case TFM:
        // Create object if necessary
        if (acquisitionInformationGenerator == null)
        {
          // The generator is built once per category, with platform tools created with false and
          // the platform FIR computer.
          File fwRoot = new File(platformRoot, createFWDirName(category));
          acquisitionInformationGenerator = new IguanaFwTFMAcquisitionInformationGenerator(getProperties(),
              fwRoot,
              IguanaFwTFMSupport.createFwProperties(fwRoot),
              IguanaFwTFMSupport.createPlatformTools(false, getProperties(), getFIRComputer()));
        }

        // Generate params
        return acquisitionInformationGenerator.getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData));

      // Standard settings are passed as given. The TFM branch instead casts them to
      // IFullSettingsDataGeneric and adds the emission decimator, so it throws ClassCastException
      // for other settings types.
      case STANDARD:
        // Create object if necessary
        if (acquisitionInformationGenerator == null)
        {
          File fwRoot = new File(platformRoot, createFWDirName(category));
          acquisitionInformationGenerator = new IguanaFwStandardAcquisitionInformationGenerator(getProperties(),
              fwRoot,
              IguanaFwStandardSupport.createFwProperties(fwRoot),
              IguanaFwStandardSupport.createPlatformTools(false, getProperties(), getFIRComputer()));
        }

        // Generate params
        return acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
      default:
        throw new HALInvalidValueException("Firmware category", category.toString());
    }
  }

  /**
   * @return
   */
  public IIOManager getIOManager()
  {
    // The manager is created on first call and the same instance is returned afterwards.
    if (ioManager == null)
    {
      ioManager = new PlatformIguanaIOManager(getDataProvider());
    }
    return ioManager;
  }
}
