/*
 * Declares what a settings generator offers. Full data is applied with configure and read back
 * with getCurrentSettings; partial data, alone or as a list, is applied with configurePartial. The
 * check methods report invalid data by throwing HALSettingsGeneratorDataInvalidException, the only
 * checked exception declared here.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * Settings generator of a firmware: turns the settings data into the firmware settings buffer and
 * tells the acquisition information and the limits of each setting.
 */
public interface ISettingsGeneratorPortable {

    IFullSettingsData getCurrentSettings();

    void configure(IFullSettingsData data);

    void configurePartial(IPartialSettingsGeneratorData data);

    void configurePartial(List<? extends IPartialSettingsGeneratorData> dataList);

    /**
     * The settings version is given as two shorts, a major id and a minor id.
     */
    void updateSettings(short currentSettingsMajorId, short currentSettingsMinorId);

    IAcquisitionInformationEx getAcquisitionInformation();

    /**
     * Full data yields the extended IAcquisitionInformationEx, while the partial overloads return
     * only the base IAcquisitionInformation.
     */
    IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData data);

    IAcquisitionInformation getAcquisitionInformation(IPartialSettingsGeneratorData data);

    IAcquisitionInformation getAcquisitionInformation(List<? extends IPartialSettingsGeneratorData> dataList);

    void checkFullSettingConfiguration(IFullSettingsData data) throws HALSettingsGeneratorDataInvalidException;

    void checkPartialSettingConfiguration(IFullSettingsData data, IPartialSettingsGeneratorData dataPartial) throws HALSettingsGeneratorDataInvalidException;

    void checkPartialSettingConfiguration(IFullSettingsData data, List<? extends IPartialSettingsGeneratorData> dataPartialList) throws HALSettingsGeneratorDataInvalidException;

    void exportSettings(File rootDestinationFolder);

    void updateSettingsMapping();

    double getSettingMaxValue(String settingName);

    double getSettingMinValue(String settingName);

    boolean settingExists(String settingName);
}
