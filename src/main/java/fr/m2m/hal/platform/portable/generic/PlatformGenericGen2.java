/*
 * Specializes the generic portable platform for second-generation hardware. The constructor
 * prefixes the directory with "PlatformPortable/Gen2/", and the base class gets Gen2 flash
 * descriptor and FIR computer objects through the factory overrides. Visualization export is
 * extended: after the base export writes into the destination folder, the auto test results for
 * the locked visualization frame are exported natively. That export uses the test description CSV
 * of the currently opened firmware, so a firmware must be opened before exporting.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptorGen2;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptorServiceGen2;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.gen2.FIRComputerGen2;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.util.List;

public abstract class PlatformGenericGen2 extends PlatformGekkoGeneric<PlatformGenericPropertiesGen2>{

    // *********************************************************************************************
    // Constructor
    // *********************************************************************************************

    protected PlatformGenericGen2(File halRoot, File tmpRoot, String nameDirectory, EnumMuxUS muxUS, boolean emulation, PlatformGenericPropertiesGen2 properties, IHCMSystem hcmSystem, List<EnumFirmwareCategory> psoc4FirmwareTypeAvailables) {
        // call core platform contructor
        super(halRoot, tmpRoot, "PlatformPortable/Gen2/" + nameDirectory, muxUS, emulation, properties, hcmSystem, psoc4FirmwareTypeAvailables);
    }

    // *********************************************************************************************
    // methods to inheritance
    // *********************************************************************************************

    @Override
    protected IFirmwareAvailableInfo createFlashDescriptor(IDataProvider dataProvider) {
        // load runs before the descriptor is returned, so callers get a descriptor already filled
        // through the Gen2 service over dataProvider.
        FlashDescriptorGen2 flashDescriptor = new FlashDescriptorGen2();
        flashDescriptor.load(new FlashDescriptorServiceGen2(dataProvider));
        return flashDescriptor;
    }

    // *********************************************************************************************
    // Compute FIR
    // *********************************************************************************************

    @Override
    protected IFIRComputer createFIRComputer() {
        // The base class's data provider is read when this factory runs and is passed together
        // with the properties.
        return new FIRComputerGen2(getDataProvider(), getProperties());
    }

    // *********************************************************************************************
    // Export visualization data with auto test results
    // *********************************************************************************************

    @Override
    public void exportVisualizationDataWithInfo(File dstFolder) {
        // The description CSV is taken from the opened firmware's root folder, so without an open
        // firmware the method throws before anything is written.
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }

        // For example, a firmware root of /fw/a gives /fw/a/testsDescription.csv, and the results
        // go to dstFolder/autotest_results.csv.
        File descriptionCsvFile = new File(currentFirwmareSupport.getFwRootFile(), "testsDescription.csv");
        File resultsCsvFile = new File(dstFolder, "autotest_results.csv");

        // The base export runs first. If it throws, the auto test results are never exported.
        super.exportVisualizationDataWithInfo(dstFolder);

        // The native call gets absolute paths and the frame held by frameVisualizationLocked. Its
        // boolean outcome is only logged as PASS or FAIL, and the method returns normally in both
        // cases.
        boolean result = DataProviderAPINative.getInstance().exportFrameAutoTestResults(frameVisualizationLocked.getFrame(), descriptionCsvFile.getAbsolutePath(), resultsCsvFile.getAbsolutePath());
        LogSettings.printLn("Export Frame Auto Test Results :" + (result ? "PASS" : "FAIL"));
    }

}
