/*
 * Builds the firmware-generic support for the Iguana autotest firmware from a firmware root
 * directory. The public constructor loads the firmware properties and builds the platform tools,
 * then passes both to a private constructor. That way the same properties object and the same
 * tools object reach both the tools wrapper and the settings generator handed to the superclass.
 * Every configuration file is read relative to fwRoot: fw.properties,
 * fw_auto_generated.properties, groups.csv and settings.csv.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.properties.IguanaFwAutoTestProperties;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.settings.IguanaFwAutoTestSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.tools.IguanaFwAutoTestTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class IguanaFwAutoTestSupport extends FirmwareGenericSupport {

    /**
     * Channel limits come from the platform properties, and the final constructor argument is
     * passed as null.
     */
    public static IPlatformTools createPlatformTools(boolean useEmulation, final IPlatformProperties platformProperties) {
        return new GekkoGenericFwStandardPlatformTools(useEmulation,
                platformProperties.getCountOfPAChannelMax(),
                platformProperties.getCountOfPAChannelReceptionMax(),
                platformProperties.getCountOfPAChannelEmissionMax(),
                null);
    }

    /**
     * Both property files are loaded in one call before the instance is returned, so callers
     * always get populated properties.
     */
    public static IguanaFwAutoTestProperties createFwProperties(File fwRoot) {
        IguanaFwAutoTestProperties fwProperties = new IguanaFwAutoTestProperties();
        fwProperties.load(new File(fwRoot, "fw.properties"), new File(fwRoot, "fw_auto_generated.properties"));
        return fwProperties;
    }

    public IguanaFwAutoTestSupport(File fwRoot, IDataProvider dataProvider, IPlatformGenericPropertiesGen2 platformProperties, boolean useEmulation) {
        // Delegating through this(...) lets the properties and tools be built once and reused by
        // both super arguments below. No statements may precede the call to this or super, so they
        // cannot be held in locals first.
        this(
                fwRoot,
                dataProvider,
                platformProperties,
                IguanaFwAutoTestSupport.createFwProperties(fwRoot),
                IguanaFwAutoTestSupport.createPlatformTools(useEmulation, platformProperties)
        );
    }

    private IguanaFwAutoTestSupport(File fwRoot, IDataProvider dataProvider, IPlatformGenericPropertiesGen2 platformProperties, IguanaFwAutoTestProperties fwProperties, IPlatformTools tools) {
        // The same tools instance is wrapped for the support and also given unwrapped to the
        // settings generator, which also shares this fwProperties object.
        super(
                fwRoot,
                fwProperties,
                new IguanaFwAutoTestTools(tools),
                new IguanaFwAutoTestSettingsGenerator(
                        platformProperties,
                        fwProperties,
                        new File(fwRoot, "groups.csv"),
                        new File(fwRoot, "settings.csv"),
                        tools,
                        dataProvider
                        )
        );
    }

}
