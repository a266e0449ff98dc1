/*
 * Assembles the firmware support object for this platform's TFM firmware from a firmware root
 * directory. Static factories load the firmware properties from two files under that root and
 * build platform tools from the platform's channel maximums. The constructors feed both into the
 * generic firmware support, together with a tools wrapper and a settings generator that reads
 * groups.csv and settings.csv from the same root. Every constructor chain ends in the last
 * constructor, so the properties exist before anything that depends on them is built.
 */
package fr.m2m.hal.platform.portable.salamander.fw.tfm;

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
import fr.m2m.hal.platform.portable.salamander.fw.tfm.properties.SalamanderFwTFMProperties;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.settings.SalamanderFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.tools.SalamanderFwTFMTools;

import java.io.File;

public class SalamanderFwTFMSupport extends FirmwareGenericSupport {
    /**
     * Kept static so the constructors can call it inside their this(...) arguments, where no
     * instance state exists yet. The tools receive the total, reception and emission PA channel
     * maximums in that order, plus the emulation flag and the FIR computer.
     */
    public static IPlatformTools createPlatformTools(final boolean useEmulation, final IPlatformProperties platformProperties, final IFIRComputer firComputer) {
        return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax(), firComputer);
    }

    public static IHALFirmwareProperties createFwProperties(final File fwRoot) {
        final SalamanderFwTFMProperties fwProperties = new SalamanderFwTFMProperties();
        // Both fw.properties and fw_auto_generated.properties are taken from fwRoot and handed to
        // a single load call.
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;

    }

    public SalamanderFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformGenericPropertiesGen1 platformProperties, final boolean useEmulation,
            final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
        // Fixes hr to false. The cast narrows the declared return type to the interface the full
        // constructor takes; a ClassCastException would be thrown here if the loaded object did
        // not implement it.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, (IGekkoFwTFMProperties) createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), false, calibrationManager, firComputer);
    }

    protected SalamanderFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformGenericPropertiesGen1 platformProperties, final boolean useEmulation, final boolean hr,
            final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
        // Same chain as the public constructor, but lets a subclass choose hr.
        this(fwRoot, settingsAjuster, dataProvider, platformProperties, (IGekkoFwTFMProperties) createFwProperties(fwRoot), createPlatformTools(useEmulation, platformProperties, firComputer), hr, calibrationManager, firComputer);
    }

    protected SalamanderFwTFMSupport(final File fwRoot, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformGenericPropertiesGen1 platformProperties, final IGekkoFwTFMProperties fwProperties,
            final IPlatformTools tools, final boolean hr, final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
        // The tools wrapper and the settings generator are given the same properties and platform
        // tools, and the settings generator builds its own SalamanderFwTFMTools from them.
        super(fwRoot, fwProperties, new SalamanderFwTFMTools(fwProperties, tools),
                new SalamanderFwTFMSettingsGenerator(fwProperties, fwRoot, new File(fwRoot, "groups.csv"), new File(fwRoot, "settings.csv"),
                        settingsAjuster, tools, dataProvider, platformProperties, calibrationManager, firComputer));
    }
}
