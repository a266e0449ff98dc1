/*
 * Settings generator for the autotest firmware. It builds a buffer mapper from the groups and
 * settings CSV files, a buffer writer over it and a V13-based acquisition information generator,
 * then passes them to the generic generator base. Full configuration runs the base logic and then
 * writes the test flags and autotest block size. An update stamps the current ids and pushes the
 * whole settings buffer to the data provider. Partial settings are rejected, and acquisition
 * information is derived only from full autotest settings.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.IPlatformGenericPropertiesGen2;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.iguana.fw.autotest.properties.IguanaFwAutoTestProperties;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

public class IguanaFwAutoTestSettingsGenerator extends AGenericFwGenericSettingsGenerator<IguanaFwAutoTestSettingsBufferWriter, IguanaFwAutoTestProperties, IPlatformGenericPropertiesGen2> {

    public IguanaFwAutoTestSettingsGenerator(
            IPlatformGenericPropertiesGen2 platformProperties,
            IguanaFwAutoTestProperties fwProperties,
            File settingsGroupCsv,
            File settingsCsv,
            IPlatformTools tools,
            IDataProvider dataProvider
    ) {
        // The buffer mapper built from the two CSV files is given to the writer, so every setter
        // call made through getSetter() writes into that mapper.
        super(
                new IguanaFwAutoTestAcquisitionInformationGenerator(),
                new IguanaFwAutoTestSettingsBufferWriter(
                        platformProperties,
                        fwProperties,
                        AGenericFwGenericSettingsGenerator.createBufferMapperSupport(settingsGroupCsv, settingsCsv)
                ),
                fwProperties,
                platformProperties,
                tools,
                dataProvider
        );
    }

    @Override
    public void configure(IFullSettingsData fullData) {
        super.configure(fullData);
        // Runs after super.configure, so the autotest flags and block size are written after
        // whatever the base configured. The block size comes from the firmware frame-size model
        // applied to the same fullData, which must be autotest settings or the cast throws.
        this.getSetter().set_staticParam_autotest((IFullSettingsDataAutotest) fullData, this.getAcquisitionInformationGenerator().getFrameSizeFw().getAutotestBlockSize(fullData));
    }

    @Override
    public void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId) {
        // The ids are written into the buffer before it is sent, so the pushed buffer carries
        // them.
        this.getSetter().set_staticParam_settings_id(currentSettingsMajorId, currentSettingsMinorId);
        // The whole buffer is sent, from offset 0 to its capacity, with null and zeros for the
        // remaining arguments.
        this.getDataProvider().updateSettings(this.getSetter().getBuff(), 0, this.getSetter().getBuff().capacity(), null, 0, 0);
    }

    @Override
    public void configurePartial(IPartialSettingsGeneratorData data) {
        // Both partial configuration entry points throw, as do the two partial
        // acquisition-information queries below.
        throw new UnsupportedOperationException();
    }

    @Override
    public void configurePartial(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation() {
        // Uses the settings the base class currently holds; they must be autotest settings because
        // the information generator casts them.
        return getAcquisitionInformation(getCurrentSettings());
    }

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {
        return this.getAcquisitionInformationGenerator().getAcquisitionInformation(fullSettingsGeneratorData);
    }

    @Override
    public IAcquisitionInformation getAcquisitionInformation(IPartialSettingsGeneratorData partialSettingsGeneratorData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAcquisitionInformation getAcquisitionInformation(List<? extends IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int getTotalTimeslotCount(IFullSettingsData data) {
        // Always reports zero timeslots, whatever data holds.
        return 0;
    }
}
