/*
 * Sets up the Mantis platform on the generic Gen1 platform by passing its name, properties and the
 * STANDARD and TFM firmware categories to the superclass. It supplies the factories the superclass
 * calls for the data provider, the calibration manager and per-category firmware support. It also
 * checks whether a software version suits the CPU revision reported by HwIdentification.
 * Acquisition information is built by a generator cached for the last requested firmware category,
 * so both fields below change together.
 */
package fr.m2m.hal.platform.portable.mantis;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.mantis.controller.MantisDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.standard.MantisFwStandardSupport;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.MantisFwTFMSupport;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.settings.MantisFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformMantis extends PlatformGenericGen1
{
    /**
     * Category the cached generator was built for; null until the first getAcquisitionInformation
     * call.
     */
    private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
    /**
     * Lazily built and reset to null whenever the requested category differs from
     * firmwareCategoryForAcquisitionInfo.
     */
    private IAcquisitionInformationGenerator acquisitionInformationGenerator;

    /**
     * The MUX check can only run after super has returned, so an unsupported MUX aborts
     * construction after the superclass has already been built.
     */
    public PlatformMantis(final File HALRoot, final File tmpRoot, final EnumMuxUS MuxUS, final boolean isSimulated, final IHCMSystem system)
    {
        super(HALRoot, tmpRoot, "Mantis", MuxUS, isSimulated, new PlatformMantisProperties(isSimulated, MuxUS), system, getFwCategoriesAvailable());
        if(MuxUS != EnumMuxUS.MUX_16x64) {
            throw new HALInternalException("Invalid MUX US type !");
        }
    }

    @Override
    protected IDataProvider createDataProvider()
    {
        return new MantisDataProvider(getHalRootFile().getAbsolutePath());
    }

    /**
     * Any 3.1 version depends only on its hotfix, whatever the CPU: 3.1.12 is rejected and 3.1.13
     * accepted.
     */
    public boolean isSwVersionIdCompatible(final VersionTools.VersionId swVersionId)
    {
        if(swVersionId.getMajor() == 3 && swVersionId.getMinor() == 1) {
            return (swVersionId.getHotfix() >= 13);
        }
        
        // Version minimale selon la revision CPU
        switch(HwIdentification.get().getCPURevision())
        {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;

            case 4://La premiere version buildant cette bitstream est la 4.0.2b5
                return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId());

            case 5://La premiere version buildant cette bitstream est la 4.0.3b2
                return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId());

            default://La premiere version de la 4.0.4 buildant cette bitstream est la 4.0.4b3
                return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId());
        }
    }

    /**
     * Static because its result is passed to super before the instance exists.
     */
    private static List<EnumFirmwareCategory> getFwCategoriesAvailable()
    {
        return Arrays.asList(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM);
    }

    /**
     * Fixed index per category for the superclass; any category other than these three throws
     * instead of getting a default.
     */
    @Override
    protected int getCategoryIndex(final EnumFirmwareCategory enumFirmwareCategory)
    {
        final int categoryIndex;
        switch(enumFirmwareCategory)
        {
            case ATFM:
                categoryIndex = 1;
                break;
            case STANDARD:
                categoryIndex = 2;
                break;
            case TFM:
                categoryIndex = 3;
                break;
            default:
                throw new HALInvalidValueException("Unhandled firmware category: " + enumFirmwareCategory);
        }
        return categoryIndex;
    }

    /**
     * Emulation mode reports the MANTIS_EMU variant, matching
     * PlatformMantisProperties.getPlatform.
     */
    public EnumPlatform getPlatform()
    {
        return isEmulationMode() ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS;
    }

    @Override
    protected IHardwareCalibrationManagerExtended createHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties)
    {
        return new MantisHardwareCalibrationManager(dataProvider, platformProperties, getDefaultCalibrationRootFile());
    }

    /**
     * Both supported categories get the same collaborators; any other category leaves the switch
     * and reaches the throw.
     */
    @Override
    protected IFirmwareGenericSupport createGekkoFWSupport(final EnumFirmwareCategory category, final boolean useEmulation, final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider)
    {
        switch(category)
        {
            case STANDARD:
                return new MantisFwStandardSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation, getCalibrationManager(), getFIRComputer());

            case TFM:
                return new MantisFwTFMSupport(fwRoot, settingsAjuster, dataProvider, getProperties(), useEmulation, getCalibrationManager(), getFIRComputer());
        }
        throw new HALInvalidValueException("Firmware category", category.toString());
    }

    /**
     * Calling with STANDARD, STANDARD then TFM builds the STANDARD generator once, reuses it on
     * the second call, and then discards it to build a TFM one.
     */
    public IAcquisitionInformation getAcquisitionInformation(final EnumFirmwareCategory category, final IFullSettingsData fullSettingsGeneratorData)
    {
        if(category != firmwareCategoryForAcquisitionInfo)
        {
            firmwareCategoryForAcquisitionInfo = category;
            //Le générateur dépend de la catégorie de FW. Si on doit changer de catégorie, il faut recréer le générateur
            acquisitionInformationGenerator = null;
        }

        switch(firmwareCategoryForAcquisitionInfo)
        {
            case STANDARD:
            {
                if(acquisitionInformationGenerator == null)
                {
                    // The firmware folder is the category's directory under platformRoot, and the
                    // same folder feeds the generator and its firmware properties.
                    final File fwRoot = new File(platformRoot, createFWDirName(category));
                    acquisitionInformationGenerator = new MantisFwStandardAcquisitionInformationGenerator(getProperties(), fwRoot, MantisFwStandardSupport.createFwProperties(fwRoot), MantisFwStandardSupport.createPlatformTools(false, getProperties(), getFIRComputer()));
                }
                return acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
            }
            case TFM:
            {
                if(acquisitionInformationGenerator == null)
                {
                    final File fwRoot = new File(platformRoot, createFWDirName(category));
                    acquisitionInformationGenerator = new MantisFwTFMAcquisitionInformationGenerator(getProperties(), fwRoot, MantisFwTFMSupport.createFwProperties(fwRoot), MantisFwTFMSupport.createPlatformTools(false, getProperties(), getFIRComputer()));
                }
                // TFM input is first rebuilt with the emission decimator and then wrapped in an
                // overwriter given the maximum MUX and non-MUX PA reception channel counts; the
                // cast throws ClassCastException if the data does not implement
                // IFullSettingsDataGeneric.
                final FullSettingsDataTFMMuxOverwritter overwritter = new FullSettingsDataTFMMuxOverwritter(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData), getProperties().getCountOfMUXPAChannelReceptionMax(), getProperties().getCountOfPAChannelReceptionMax());
                return acquisitionInformationGenerator.getAcquisitionInformation(overwritter);
            }
        }
        // Reached for categories other than STANDARD and TFM, after the cached category has
        // already been set to that value and the generator cleared.
        throw new HALInvalidValueException("Firmware category", category.toString());
    }
}
