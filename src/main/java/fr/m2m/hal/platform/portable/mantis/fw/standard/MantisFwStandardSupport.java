/*
 * Builds the standard-firmware support for the Mantis platform from a firmware root directory. It
 * loads the firmware properties from two files there and creates platform tools sized by the
 * platform's PA channel limits. The same properties and tools objects are then shared by a Mantis
 * tools object and a Mantis settings generator, which also reads groups.csv and settings.csv from
 * the same root. All of these are passed to FirmwareGenericSupport.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.standard.properties.MantisFwStandardProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.standard.tools.MantisFwStandardTools;

import java.io.File;

public class MantisFwStandardSupport extends FirmwareGenericSupport {

    /**
     * The emulation flag, the three PA channel maxima (total, reception and emission) and the FIR
     * computer all come from the caller, and the generic standard-firmware tools are built from
     * them.
     */
    public static IPlatformTools createPlatformTools(boolean useEmulation, IPlatformProperties platformProperties, IFIRComputer firComputer) {
        return new GekkoGenericFwStandardPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(),
            platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
    }

    /**
     * Both property files are resolved relative to fwRoot. How values in the two files combine is
     * left to the load method.
     */
    public static IGekkoGenericFwStandardProperties createFwProperties(File fwRoot) {
        MantisFwStandardProperties fwProperties = new MantisFwStandardProperties();
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }


    /**
     * The static factories create the properties and tools as constructor arguments, because the
     * call to this(...) must come first. Each is therefore built exactly once and handed on.
     */
    public MantisFwStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformGenericPropertiesGen1 platformProperties, boolean useEmulation, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), calibrationManager, firComputer);
    }

    /**
     * The private constructor receives the already-built properties and tools, so the tools
     * wrapper and the settings generator work on the same instances.
     */
    private MantisFwStandardSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformGenericPropertiesGen1 platformProperties, IGekkoGenericFwStandardProperties fwProperties, IPlatformTools tools, ICalibrationManager calibrationManager, IFIRComputer firComputer) {
        super(fwRoot, fwProperties,
            new MantisFwStandardTools(fwProperties, tools),
            new MantisFwStandardSettingsGenerator(platformProperties, fwRoot, fwProperties, new File(fwRoot, "groups.csv"),  new File(fwRoot, "settings.csv"), settingsAjuster, tools, dataProvider, calibrationManager, firComputer));
    }
}
