/*
 * Builds the TFM settings generator with multiplexer support for this platform. The public
 * constructor creates a SalamanderFwTFMTools and hands it to a private constructor. That
 * constructor wires the platform's acquisition information generator, and a buffer writer mapped
 * from the group and settings CSV files, into the generic generator. Pulse voltage setup is the
 * one step overridden here, and it is delegated to a shared helper for the platform.
 */
package fr.m2m.hal.platform.portable.salamander.fw.tfm.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IFIRComputer;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen1;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GenericFwTFMWithMuxSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.tools.SalamanderFwTFMTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * The type arguments fix the buffer writer to the generic multiplexed writer and the platform
 * properties to the Gen1 generic interface.
 */
public class SalamanderFwTFMSettingsGenerator extends GenericFwTFMWithMuxSettingsGenerator<GenericFwTFMWithMuxSettingsBufferWriter, IPlatformGenericPropertiesGen1> {

    /**
     * @param fwProperties {@link IGekkoFwTFMProperties}
     * @param fwRoot {@link File}
     * @param settingsGroupCsv {@link File}
     * @param settingsCsv {@link File}
     * @param settingsAjuster {@link ISettingsAjuster}
     * @param tools {@link IPlatformTools}
     * @param dataProvider {@link IDataProvider}
     * @param platformProperties {@link IPlatformGenericPropertiesGen1}
     * @param calibrationManager {@link ICalibrationManager}
     * @param firComputer {@link IFIRComputer}
     */
    public SalamanderFwTFMSettingsGenerator(final IGekkoFwTFMProperties fwProperties, final File fwRoot,
            final File settingsGroupCsv, final File settingsCsv, final ISettingsAjuster settingsAjuster, final IPlatformTools tools,
            final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
        // The tools object is created in the argument list and passed on, because no local
        // variable can be declared before a this(...) call.
        this(fwProperties, fwRoot, settingsGroupCsv, settingsCsv, settingsAjuster, tools,
                new SalamanderFwTFMTools(fwProperties, tools), dataProvider, platformProperties, calibrationManager, firComputer);
    }

    private SalamanderFwTFMSettingsGenerator(final IGekkoFwTFMProperties fwProperties, final File fwRoot,
            final File settingsGroupCsv, final File settingsCsv, final ISettingsAjuster settingsAjuster, final IPlatformTools tools,
            final IFwTFMTools fwTools, final IDataProvider dataProvider, final IPlatformGenericPropertiesGen1 platformProperties, final ICalibrationManager calibrationManager, final IFIRComputer firComputer) {
        // The buffer writer takes the mapper support built from the two CSV files. It also takes
        // the multiplexed reception channel maximum and the total PA channel maximum, both read
        // from platformProperties.
        super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider,
                new SalamanderFwTFMAcquisitionInformationGenerator(platformProperties, fwRoot, fwProperties, tools),
                new GenericFwTFMWithMuxSettingsBufferWriter(createBufferMapperSupport(settingsGroupCsv, settingsCsv),
                        fwProperties, platformProperties.getCountOfMUXPAChannelReceptionMax(), platformProperties.getCountOfPAChannelMax(), platformProperties), calibrationManager, firComputer);
    }

    @Override
    protected void initializePulseVoltage(final IFullSettingsDataGeneric data, final ISettingsAjuster settingsAjuster) {
        // Passes the inherited setter, the settings data and the adjuster unchanged to the shared
        // helper, so this override adds no logic of its own.
        SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltage(getSetter(), data, settingsAjuster);
    }
}
