/*
 * Ties the Gekko portable platform into the generic first-generation platform. The constructor
 * hands the base class a Gekko properties object and the three firmware categories Gekko offers.
 * The base class then calls the factory overrides here for the data provider, the calibration
 * manager and one firmware support object per category. Software versions are checked against the
 * CPU revision from hardware identification. Acquisition information comes from a generator built
 * lazily for one firmware category at a time, which stays cached in two fields until a call asks
 * for a different category.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.controller.GekkoDataProvider;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.GekkoFwATFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.standard.GekkoFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformGekko extends PlatformGenericGen1
{    
    /**
     * Category the cached generator was built for; it starts null, so the first call with a
     * non-null category clears the cache.
     */
    private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;

    /**
     * Generator cached for firmwareCategoryForAcquisitionInfo; null means the next
     * getAcquisitionInformation call must rebuild it.
     */
    private IAcquisitionInformationGenerator acquisitionInformationGenerator;
    
    public PlatformGekko(final File HALRoot, final File tmpRoot, EnumMuxUS enumMuxUS, boolean useEmulation, IHCMSystem hcmSystem)
    {
        super(HALRoot, tmpRoot, "Gekko", enumMuxUS, useEmulation,
              new PlatformGekkoNormalProperties(useEmulation, enumMuxUS), hcmSystem,
              getFwCategoriesAvailable());

        // Checked only after the base constructor has run, so any multiplexer other than MUX_64x64
        // goes through base construction before being rejected with HALInternalException.
        if (enumMuxUS != EnumMuxUS.MUX_64x64)
        {
            throw new HALInternalException("Invalid MUX US type !");
        }
    }

    @Override
    protected IDataProvider createDataProvider()
    {
        // The data provider gets the absolute path of the HAL root, so a relative root is resolved
        // against the working directory at this point.
        return new GekkoDataProvider(getHalRootFile().getAbsolutePath());
    }

    public boolean isSwVersionIdCompatible(VersionTools.VersionId versionId)
    {
        boolean result;
        
        if ((versionId.getMajor() == 3) && (versionId.getMinor() == 1))
        {
            // 3.1 versions are compatible from hotfix 13 on, whatever the CPU revision
            result = (versionId.getHotfix() >= 13);
        }
        else
        {
            // For every version other than 3.1, the CPU revision sets the minimum. Revisions 0 to
            // 2 accept any version. Later revisions compare numeric version ids against a fixed
            // threshold, so on revision 3 a version passes only if its id is at least that of
            // 4.0.2 b5.
            switch(HwIdentification.get().getCPURevision())
            {
            case 0 : // Rev00
            case 1 : // Gekko Rev01
            case 2 : // Gekko Rev02
                result = true;
                break;
                
            case 3 : // Gekko Rev03
                result = (versionId.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId());
                break;

            case 4 : // Gekko Rev04
                result = (versionId.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId());
                break;
                
            // The default also catches any revision value outside 0 to 4, a negative one included,
            // and applies the 4.0.4 b3 threshold.
            default: // later revisions
                result = (versionId.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId());
                break;
            }
        }
        return result; 
    }

    
    /**
     * Same mapping as PlatformGekkoNormalProperties.getPlatform, but driven by the base class's
     * emulation flag.
     */
    public EnumPlatform getPlatform()
    {
        return isEmulationMode() ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;
    }

    /**
     * Static because it is evaluated inside the constructor's super(...) call, before instance
     * methods may be used; TFM_HR is not in this list.
     */
    private static List<EnumFirmwareCategory> getFwCategoriesAvailable()
    {
        return Arrays.asList(EnumFirmwareCategory.STANDARD,
                             EnumFirmwareCategory.TFM,
                             EnumFirmwareCategory.ATFM);
    }

    @Override
    protected int getCategoryIndex(EnumFirmwareCategory enumFirmwareCategory)
    {
        int categoryIndex;
        // Maps each offered category to a fixed index: ATFM gives 1, STANDARD gives 2 and TFM
        // gives 4. Any other category, TFM_HR included, throws HALInvalidValueException.
        switch (enumFirmwareCategory)
        {
        case ATFM:
        {
            categoryIndex = 1;
            break;
        }
        case STANDARD:
        {
            categoryIndex = 2;
            break;
        }
        case TFM:
        {
            categoryIndex = 4;
            break;
        }
        default :
        {
            throw new HALInvalidValueException("Unhandled firmware category: " + enumFirmwareCategory);
        }
        }
        return categoryIndex;
    }
    
    @Override
    protected IHardwareCalibrationManagerExtended createHardwareCalibrationManager(
            final IDataProvider dataProvider,
            final IPlatformProperties platformProperties)
    {
        // The calibration manager reads through the same data provider the base class passes in,
        // with the base class's default calibration root.
        return new GekkoHardwareCalibrationManager(dataProvider,
                                                   platformProperties,
                                                   getDefaultCalibrationRootFile());
    }


    @Override
    protected IFirmwareGenericSupport createGekkoFWSupport(final EnumFirmwareCategory category,
                                                           final boolean useEmulation,
                                                           final File fwRoot,
                                                           final ISettingsAjuster settingsAjuster,
                                                           final IDataProvider dataProvider)
    {
        // STANDARD and TFM support objects also receive the calibration manager, while ATFM gets
        // only the FIR computer. Any other category throws HALInvalidValueException.
        switch (category)
        {
        case ATFM:
        {
            return new GekkoFwATFMSupport(fwRoot,
                                          settingsAjuster,
                                          dataProvider,
                                          getProperties(),
                                          useEmulation,
                                          getFIRComputer());
        }
        case STANDARD:
        {
            return new GekkoFirmwareStandardSupport(fwRoot,
                                                    settingsAjuster,
                                                    dataProvider,
                                                    getProperties(),
                                                    useEmulation,
                                                    getCalibrationManager(),
                                                    getFIRComputer());
        }
        case TFM:
        {
            return new GekkoNormalFwTFMSupport(fwRoot,
                                               settingsAjuster,
                                               dataProvider,
                                               getProperties(),
                                               useEmulation,
                                               getCalibrationManager(),
                                               getFIRComputer());
        }
        default:
        {
            throw new HALInvalidValueException("Firmware category", category.toString());
        }
        }
    }
    
    
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category,
                                                             IFullSettingsData fullSettingsGeneratorData)
    {
        // Switching category drops the cached generator so that the branch below rebuilds it. TFM
        // and TFM_HR share a branch but are still different categories, so alternating between
        // them rebuilds the TFM generator on every call. A null category makes the switch below
        // throw NullPointerException.
        if (category != firmwareCategoryForAcquisitionInfo)
        {
            firmwareCategoryForAcquisitionInfo = category;
            acquisitionInformationGenerator = null;
        }
        
        switch (firmwareCategoryForAcquisitionInfo)
        {
        case ATFM:
        {
            if (acquisitionInformationGenerator == null)
            {
                // The firmware root is the category's directory under platformRoot; platform tools
                // and firmware properties come from static helpers on the matching firmware
                // support class.
                final File fwRoot = new File(platformRoot, createFWDirName(category));
                IPlatformTools platformTools = GekkoFwATFMSupport.createPlatformTools(false,
                                                                                      getProperties(),
                                                                                      getFIRComputer());
                
                IHALFirmwareProperties fwProperties = GekkoFwATFMSupport.createFwProperties(fwRoot);

                acquisitionInformationGenerator = new GekkoGenericFwATFMAcquisitionInformationGenerator(getProperties(),
                                                                                                        fwProperties,
                                                                                                        platformTools);
            }
            return acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
        }
        case STANDARD:
        {
            if (acquisitionInformationGenerator == null)
            {
                // Unlike the ATFM generator, the STANDARD generator is also handed the firmware
                // root itself.
                final File fwRoot = new File(platformRoot, createFWDirName(category));
                IPlatformTools platformTools = GekkoFirmwareStandardSupport.createPlatformTools(false,
                                                                                                getProperties(),
                                                                                                getFIRComputer());
                
                IHALFirmwareProperties fwProperties = GekkoFirmwareStandardSupport.createFwProperties(fwRoot);

                acquisitionInformationGenerator = new GekkoNormalFwStandardAcquisitionInformationGenerator(getProperties(),
                                                                                                           fwRoot,
                                                                                                           fwProperties,
                                                                                                           platformTools);
            }
            return acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
        }
        case TFM:
        // TFM_HR builds the same TFM generator, but its firmware directory name comes from
        // createFWDirName(TFM_HR).
        case TFM_HR:
        {
            if (acquisitionInformationGenerator == null)
            {
                final File fwRoot = new File(platformRoot, createFWDirName(category));
                IPlatformTools platformTools = GekkoNormalFwTFMSupport.createPlatformTools(false,
                                                                                           getProperties(),
                                                                                           getFIRComputer());
                
                IHALFirmwareProperties fwProperties = GekkoNormalFwTFMSupport.createFwProperties(fwRoot);
                
                acquisitionInformationGenerator = new GekkoNormalFwTFMAcquisitionInformationGenerator(getProperties(),
                                                                                                      fwRoot,
                                                                                                      fwProperties,
                                                                                                      platformTools);
            }
            // The settings first pass through createSettingsWithEmissionDecimator; the cast means
            // settings that are not IFullSettingsDataGeneric fail with ClassCastException before
            // the generator runs.
            return acquisitionInformationGenerator.getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData));
        }
        default:
        {
            // Reached for any category without a branch, after the cache fields have already been
            // switched to that category.
            throw new HALInternalException("Unknown firmware category");
        }
        }
    }
}
