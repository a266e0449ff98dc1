package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writer of a firmware's settings buffer: its mapping, the bounds of a setting, the reset to
 * defaults for a timeslot count, and the exports.
 */
public interface IGenericFwGenericSettingsBufferWriter
{
    void updateSettingsMapping();

    double getSettingMaxValue(String settingName);

    double getSettingMinValue(String settingName);

    boolean settingExists(String settingName);

    void initializeWithDefaultValues(int timeslotCount);

    void exportSettings(File txtFile, boolean isExportLite) throws IOException;

    void exportSettingsOld(File txtFile, boolean isExportLite) throws IOException;

    void writeBuffer(File binFile) throws IOException;

    ByteBuffer getBuff();
}
