/*
 * Specializes the generic portable platform for first-generation hardware. The constructor
 * prefixes the directory name with "PlatformPortable/Gen1/" and passes every other argument to the
 * base constructor unchanged. When the base class calls the two factory overrides, they return
 * Gen1 objects: a flash descriptor filled at once from the given data provider, and a FIR computer
 * built only from the properties. One IO manager instance is kept for the lifetime of the platform
 * object.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IIOManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IOManagerNoIO;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptorGen1;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptorServiceGen1;
import fr.m2m.hal.platform.portable.generic.controller.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.portable.generic.gen1.FIRComputerGen1;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.util.List;

public abstract class PlatformGenericGen1 extends PlatformGekkoGeneric<PlatformGenericPropertiesGen1> {

    /**
     * Created with the platform object, so every getIOManager call returns this same instance.
     */
    private final IIOManager ioManager = new IOManagerNoIO();

    // *********************************************************************************************
    // Constructor
    // *********************************************************************************************

    protected PlatformGenericGen1(File halRoot, File tmpRoot, String nameDirectory, EnumMuxUS muxUS, boolean emulation, PlatformGenericPropertiesGen1 properties, IHCMSystem hcmSystem, List<EnumFirmwareCategory> psoc4FirmwareTypeAvailables) {
        // call core platform contructor
        super(halRoot, tmpRoot, "PlatformPortable/Gen1/" + nameDirectory, muxUS, emulation, properties, hcmSystem, psoc4FirmwareTypeAvailables);
    }

    // *********************************************************************************************
    // methods to inheritance
    // *********************************************************************************************

    @Override
    protected IFirmwareAvailableInfo createFlashDescriptor(IDataProvider dataProvider) {
        // The descriptor is loaded through a Gen1 service that wraps dataProvider before it is
        // returned, so the caller receives it already populated.
        FlashDescriptorGen1 flashDescriptor = new FlashDescriptorGen1();
        flashDescriptor.load(new FlashDescriptorServiceGen1(dataProvider));
        return flashDescriptor;
    }

    /**
     * Unlike the Gen2 variant, this computer is given only the properties and not the data
     * provider.
     */
    @Override
    protected IFIRComputer createFIRComputer() {
        // by default GEN1 compute FIR
        return new FIRComputerGen1(getProperties());
    }

    // *********************************************************************************************
    // By default GEN1 not supports IO operations
    // *********************************************************************************************

    public IIOManager getIOManager() {
        return ioManager;
    }

}
