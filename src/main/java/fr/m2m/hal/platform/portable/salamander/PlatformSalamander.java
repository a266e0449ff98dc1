/*
 * Builds the Salamander Gen1 platform on top of PlatformGenericGen1, with Salamander properties
 * and three firmware categories: STANDARD, TFM and ATFM. After construction, the generic platform
 * calls back into the factory overrides here for the data provider, the calibration manager and
 * the per-category firmware support. Software compatibility is decided from the version and the
 * board CPU revision. getAcquisitionInformation keeps one acquisition information generator
 * together with the firmware category it was built for, and rebuilds it only when a different
 * category is requested.
 */
package fr.m2m.hal.platform.portable.salamander;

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
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.atfm.settings.GekkoGenericFwATFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.calibration.SalamanderHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.salamander.controller.SalamanderDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.SalamanderFwATFMSupport;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.SalamanderFwTFMSupport;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.settings.SalamanderFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Salamander gen1 platform
 */
public class PlatformSalamander extends PlatformGenericGen1 {

	/** Last used firmware category for acquisition information generation. */
	private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;

	/** Last used acquisition information generator. */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;
	   
	/**
	 * STANDARD Constructor. Create an instance
	 * @param HALRoot             HAL directory.
	 * @param tmpRoot             Temporary directory.
	 * @param enumMuxUS           Mux US type.
	 * @param useEmulation        If <code>true</code>, the platform works in emulation mode.
	 * @param hcmSystem           HCM system.
	 */
	public PlatformSalamander(final File HALRoot, final File tmpRoot, final EnumMuxUS enumMuxUS, final boolean useEmulation, IHCMSystem hcmSystem) {
		// getFwCategoriesAvailable must be static because arguments to a super call cannot use
		// instance methods; the properties object is built from the same mux type and emulation
		// flag passed here.
		super(//
			  HALRoot,//
			  tmpRoot,//
			  "Salamander", //
			  enumMuxUS,//
			  useEmulation, //
			  new PlatformSalamanderProperties(enumMuxUS, useEmulation), //
			  hcmSystem, //
			  getFwCategoriesAvailable()
		);
		// The check can only run after super returns. Only MUX_32x128, MUX_64x64 and MUX_64x128
		// pass, and any other value reaching this point aborts construction with
		// HALInternalException.
		if (enumMuxUS != EnumMuxUS.MUX_32x128) {
			if (enumMuxUS != EnumMuxUS.MUX_64x64) {
				if (enumMuxUS != EnumMuxUS.MUX_64x128) {
					throw new HALInternalException("Invalid MUX US type !");
				}
			}
		}
	}

	
	/** 
	 * See called database documentation
	 */
	@Override
	protected IDataProvider createDataProvider() {
		// The provider receives the absolute HAL root path and the HCM system given at
		// construction.
		return new SalamanderDataProvider(this.getHalRootFile().getAbsolutePath(), this.getHCMSystem());
	}

	/** 
	 * Checks whether the given software version is compatible with the hardware.
	 */    
	public boolean isSwVersionIdCompatible(final VersionTools.VersionId id) {
		boolean result = false;
		// Versions 3.1.x are judged by hotfix alone, whatever the CPU revision: 3.1.12 gives false
		// and 3.1.13 gives true.
		if ((id.getMajor() == 3) && (id.getMinor() == 1)) {
			result = id.getHotfix() >= 13;
		} else {
		    // Get HW Id
			switch (HwIdentification.get().getCPURevision()) {
				// CPU revisions 0 to 3 accept every version outside 3.1. Later revisions compare
				// numeric ids, so a revision-4 board accepts a version only if its getId is at
				// least that of "4.0.2 b5".
				case 0:
				case 1:
				case 2:			
				case 3:			
					result = true;
					break;
				case 4:
					result = id.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId();
					break;
				case 5:
					result = id.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId();
					break;
				// Any revision not listed, such as 6, uses the "4.0.4 b3" threshold.
				default:
					result = id.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId();
					break;
			}
		}
		return result;
	}
	
	/** 
	 * @see fr.m2m.hal.platform.portable.generic.PlatformGeneric#getPlatform()
	 */            
	public EnumPlatform getPlatform() {
		// Mirrors PlatformSalamanderProperties.getPlatform, choosing the emulation variant when
		// emulation mode is on.
		return this.isEmulationMode() ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
	}
	   
	/** 
	 * Firmware categories supported by the platform.
	 */                   
	private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
		return Arrays.asList(//
			EnumFirmwareCategory.STANDARD,//
			EnumFirmwareCategory.TFM,//
			EnumFirmwareCategory.ATFM//
		);
	}

	/**
	 * See called method documentation
	 */	
	@Override
	protected int getCategoryIndex(final EnumFirmwareCategory enumFirmwareCategory) {
	    // Each supported category maps to its own fixed index: ATFM 1, STANDARD 2, TFM 4. Any
	    // other category, including TFM_HR, throws HALInvalidValueException.
	    int categoryIndex;
	    switch (enumFirmwareCategory) {
	    case ATFM:
	    	categoryIndex = 1;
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
	 * See called method documentation
	 */
	@Override
	protected IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
		    IPlatformProperties platformProperties) {
		// The calibration manager also gets the platform's default calibration root directory.
		return new SalamanderHardwareCalibrationManager(dataProvider, platformProperties, this.getDefaultCalibrationRootFile());
	}		

	/**
	 * See called method documentation
	 */    
	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider) {
		IFirmwareGenericSupport result;

		// All three supports share fwRoot, the settings adjuster, the data provider, the
		// properties, the emulation flag and the FIR computer. Only STANDARD and TFM also receive
		// the calibration manager, so getCalibrationManager is not called for ATFM.
		switch (category) {
		case ATFM:
			result = new SalamanderFwATFMSupport(fwRoot,
                settingsAjuster,
                dataProvider, 
                this.getProperties(),
                useEmulation,
                this.getFIRComputer());
		break;
		case STANDARD:
			result = new SalamanderFirmwareStandardSupport(fwRoot,
                settingsAjuster,
                dataProvider, 
                this.getProperties(),
                useEmulation,
                this.getCalibrationManager(),
                this.getFIRComputer());
			break;
		case TFM:
			result = new SalamanderFwTFMSupport(fwRoot,
                            settingsAjuster,
                            dataProvider, 
                            this.getProperties(),
                            useEmulation,
                            this.getCalibrationManager(),
                            this.getFIRComputer());
			break;
		default:
			throw new HALInvalidValueException("Firmware category", category.toString());
		}
        
        return result;
	}

	/**
	 * See called method documentation
	 */    
	public IAcquisitionInformation getAcquisitionInformation(final EnumFirmwareCategory category, final IFullSettingsData fullSettingsGeneratorData) {
		// Invalidate acquisition information generator if the firmware category is changed.
		if (category != this.firmwareCategoryForAcquisitionInfo) {
			// Resetting the generator here forces the switch below to build a new one matching the
			// new category; reusing the old one would apply the wrong firmware's rules.
			this.firmwareCategoryForAcquisitionInfo = category;
			this.acquisitionInformationGenerator = null;
		}

		IAcquisitionInformation acquisitionInfo;

		// @formatter:off
		switch (this.firmwareCategoryForAcquisitionInfo) {
		// Each branch creates its generator lazily, on the first call after a category change, and
		// reuses it while callers keep asking for the same category. The firmware directory comes
		// from platformRoot and createFWDirName.
		case ATFM:
			if (this.acquisitionInformationGenerator == null) {
				File fwRoot = new File(this.platformRoot, createFWDirName(category));
				IPlatformTools platformTools = SalamanderFwATFMSupport.createPlatformTools(false, this.getProperties(), getFIRComputer()); 
				IHALFirmwareProperties fwProperties = SalamanderFwATFMSupport.createFwProperties(fwRoot);

				this.acquisitionInformationGenerator = new GekkoGenericFwATFMAcquisitionInformationGenerator(this.getProperties(), fwProperties, platformTools);
			}
			acquisitionInfo = this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
		break;
		case STANDARD:
			if (this.acquisitionInformationGenerator == null) {
				File fwRoot = new File(this.platformRoot, this.createFWDirName(category));
				this.acquisitionInformationGenerator = new SalamanderFwStandardAcquisitionInformationGenerator(this.getProperties(), fwRoot, SalamanderFirmwareStandardSupport.createFwProperties(fwRoot), SalamanderFirmwareStandardSupport.createPlatformTools(false, this.getProperties(), getFIRComputer()));
			}
			acquisitionInfo = this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsGeneratorData);
			break;
		case TFM:
		case TFM_HR:
			// TFM and TFM_HR share a TFM generator. Because the cache key is the exact category,
			// alternating between the two still rebuilds it each time.
			if (this.acquisitionInformationGenerator == null) {
				File fwRoot = new File(this.platformRoot, this.createFWDirName(category));
				this.acquisitionInformationGenerator = new SalamanderFwTFMAcquisitionInformationGenerator(this.getProperties(), fwRoot, SalamanderFwTFMSupport.createFwProperties(fwRoot), SalamanderFwTFMSupport.createPlatformTools(false, this.getProperties(), this.getFIRComputer()));
			}
			// TFM input is first rewritten by createSettingsWithEmissionDecimator. The cast
			// requires the settings to implement IFullSettingsDataGeneric, otherwise a
			// ClassCastException is thrown.
			acquisitionInfo = this.acquisitionInformationGenerator.getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsGeneratorData));
			break;
		// Any other category throws. By then the remembered category has already been updated and
		// the generator cleared, so the next call starts fresh.
		default:
			throw new HALInternalException("Unknown firmware category");
		}
		// @formatter:on

		return acquisitionInfo;
	}
		
}
