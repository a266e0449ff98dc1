/*
 * Declares name-based access to a settings buffer. Typed setters and getters take a field name and
 * an iteration, and the array setters take a key and values. It also reports the buffer's sizes
 * and the extra-settings offset and size, and exports the buffer as text or binary, throwing
 * IOException.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Settings buffer laid out by groups.csv and settings.csv: fields read and written by name and
 * iteration (the timeslot for dynamic fields, 0 for static ones), and the exports.
 */
public interface IBufferMapper
{
    void initializeWithDefaultValues();

    int getParamSizeInBit(String paramName);

    SettingType getParamType(String paramName);

    /**
     * The chunk setters pass regular expressions here, such as pa_gain_value_\\d+, to count
     * numbered fields.
     */
    int countParam(String pattern);

    void setSignedValue(String paramName, int numIteration, int value);

    int getSignedParam(String paramName, int numIteration);

    void setUnsignedValue(String paramName, int numIteration, int value);

    int getUnsignedParam(String paramName, int numIteration);

    void setFloatValue(String paramName, int numIteration, float value);

    void setBoolean(String key, int numIteration, boolean value);

    void setFloatArray(String key, double[] values);

    void setUnsignedArray(String key, int[] values);

    void setSignedArray(String key, int[] values);

    /**
     * excludedParamsGroups is varargs, so callers may leave it out.
     */
    void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException;

    void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException;

    void exportSettingsInBinaryFile(File file) throws IOException;

    ByteBuffer getBuffer();

    int getSettingsSize();

    int getExtraSettingsSize();

    int getExtraSettingsOffset();

    int round(double value, double granularity);

    int getTimeslotCount();
}
