/*
 * Sets up firmware support for the Iguana standard firmware by building every collaborator from
 * one firmware root directory and handing them to the generic base class. The public constructor
 * first builds the firmware properties from two property files in the root. It also builds
 * platform tools from the platform's PA channel limits. It then chains to the private constructor,
 * which gives those same two instances to both the tools wrapper and the settings generator. The
 * settings generator also receives the groups.csv and settings.csv paths under the same root. The
 * two static factories can also be called on their own.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.iguana.fw.standard.properties.IguanaFwStandardProperties;
import fr.m2m.hal.platform.portable.iguana.fw.standard.settings.IguanaFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.standard.tools.IguanaFwStandardTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * <b>Iguana Firmware Support.</b>
 *
 */
public class IguanaFwStandardSupport extends FirmwareGenericSupport {
    /**
     * @param useEmulation True to want to use emulation
     * @param platformProperties Readable {@link IPlatformProperties}
     * @param firComputer the {@link IFIRComputer}
     * @return new instance of {@link GekkoGenericFwStandardPlatformTools}
     */
    public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties, final IFIRComputer firComputer) {
        // The maximum total, reception and emission PA channel counts come from the platform
        // properties, while the emulation flag and the FIR computer are passed through unchanged.
        return new GekkoGenericFwStandardPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
    }
    
    /**
     * Create new {@link IGekkoGenericFwStandardProperties} based on fw.properties and
     * fw_auto_generated.properties from {@code fwRoot}
     * @param fwRoot firmware root directory
     * @return a new {@link IGekkoGenericFwStandardProperties} based on 'fw.properties' from 'fwRoot' directory
     */
    public static IGekkoGenericFwStandardProperties createFwProperties(final File fwRoot) {
        final IguanaFwStandardProperties fwProperties = new IguanaFwStandardProperties();
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }
    
    public IguanaFwStandardSupport(final File fwRoot, 
                                 final ISettingsAjuster settingsAjuster, 
                                 final IDataProvider dataProvider,
                                 final IPlatformGenericPropertiesGen2 platformProperties,
                                 final boolean useEmulation,
                                 final ICalibrationManager calibrationManager,
                                 final IFIRComputer firComputer) {
        // The properties and tools are built by static factories inside the this(...) call,
        // because no instance state may be used before the delegate constructor runs.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), calibrationManager, firComputer);
    }
    
    private IguanaFwStandardSupport(final File fwRoot,
                                  final ISettingsAjuster settingsAjuster,
                                  final IDataProvider dataProvider,
                                  final IPlatformGenericPropertiesGen2 platformProperties,
                                  final IGekkoGenericFwStandardProperties fwProperties,
                                  final IPlatformTools tools,
                                  final ICalibrationManager calibrationManager,
                                  final IFIRComputer firComputer) {
        // One fwProperties instance and one tools instance are shared by the tools wrapper and the
        // settings generator, so the base class never holds two diverging copies of that
        // configuration.
        super(fwRoot, fwProperties, new IguanaFwStandardTools(fwProperties, tools),
            new IguanaFwStandardSettingsGenerator(platformProperties, fwRoot, fwProperties, new File(fwRoot, "groups.csv"),
                                                new File(fwRoot, "settings.csv"),
                                                settingsAjuster, tools, dataProvider, calibrationManager,
                                                firComputer));
    }
}
