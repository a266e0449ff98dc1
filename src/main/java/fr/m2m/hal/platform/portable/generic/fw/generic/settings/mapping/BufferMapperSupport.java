/*
 * Keeps a BufferMapper for the groups read from an IGroupGenerator and forwards each IBufferMapper
 * call to it. The mapper is rebuilt when the timeslot count changes or the groups are reloaded,
 * and is otherwise only reset to defaults. Values, and the buffer returned by getBuffer, therefore
 * belong to whichever mapper is in place at the time of the call. The constructor builds a first
 * mapper with one timeslot, so the forwarding methods have a target from the start.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * IBufferMapper bean
 *
 */
public class BufferMapperSupport implements IBufferMapperSupport
{
    /**
     * Default block size: the buffer length is rounded up to a multiple of 8 bytes.
     */
    public static final int DEFAULT_SETTINGS_BUFFER_PADDING_BLOCK_SIZE = 8;
    
    /**
     * Replaced by initializeWithDefaultValues(int) and by updateGroups; the constructor creates
     * the first one.
     */
    private IBufferMapper bufferMapper;

    private final IGroupGenerator groupGenerator;
    /**
     * Copies of the generator's lists taken at construction and refreshed only by updateGroups.
     */
    private List<MappingGroup> mappingGroups;
    private SettingsGroup[] settingsGroups;
    // Buffer setting padding (number of bytes a buffer of settings must be multiple of).
    private final int settingsBuffPaddingInBytes;

    private final int extraSettingsOffsetInBytes;
    private final int extraSettingsSizeInBytes;

    public BufferMapperSupport(IGroupGenerator groupGenerator)
    {
        this(groupGenerator, DEFAULT_SETTINGS_BUFFER_PADDING_BLOCK_SIZE);
    }

    public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes)
    {
        this(groupGenerator, settingsBuffPaddingInBytes, 0, 0);
    }

    /**
     * The padding, gap and extra-area settings are kept and reused for every rebuilt mapper.
     */
    public BufferMapperSupport(IGroupGenerator groupGenerator, int settingsBuffPaddingInBytes, int extraSettingsOffsetInBytes, int extraSettingsSizeInBytes)
    {
        this.groupGenerator = groupGenerator;
        this.mappingGroups = groupGenerator.getMappingGroups();
        this.settingsGroups = groupGenerator.getSettingsGroups();
        this.settingsBuffPaddingInBytes = settingsBuffPaddingInBytes;
        this.extraSettingsOffsetInBytes = extraSettingsOffsetInBytes;
        this.extraSettingsSizeInBytes = extraSettingsSizeInBytes;
        this.initializeWithDefaultValues(1);
    }

    @Override
    public void updateGroups()
    {
        this.mappingGroups = this.groupGenerator.getMappingGroups();
        this.settingsGroups = this.groupGenerator.getSettingsGroups();
        // Goes back to one timeslot after the groups are read again, on a mapper built from them.
        this.bufferMapper = null;
        this.initializeWithDefaultValues(1);
    }

    /**
     * A mapper with the same timeslot count keeps its buffer and only gets its defaults back. Any
     * other count builds a new mapper with a new buffer, so that the setting_dynamic group is
     * sized for the new count. Group values are back to their defaults either way. The method is
     * final because the constructor calls it.
     */
    @Override
    public final void initializeWithDefaultValues(int timeslotCount)
    {
        if ((this.bufferMapper != null) && (this.bufferMapper.getTimeslotCount() == timeslotCount))
        {
            this.bufferMapper.initializeWithDefaultValues();
        }
        else
        {
            this.bufferMapper = new BufferMapper(mappingGroups, settingsGroups, timeslotCount, this.settingsBuffPaddingInBytes,
                                                 this.extraSettingsOffsetInBytes, this.extraSettingsSizeInBytes);
        }
    }

    /**
     * Forbidden here because a reset needs the timeslot count, which decides whether the mapper is
     * rebuilt.
     */
    @Override
    public void initializeWithDefaultValues()
    {
        throw new HALInternalException("Call of this method is forbidden; use initializeWithDefaultValues(int) instead.");
    }

    @Override
    public int getSettingsSize()
    {
        return this.bufferMapper.getSettingsSize();
    }

    @Override
    public int getExtraSettingsSize()
    {
        return this.bufferMapper.getExtraSettingsSize();
    }

    @Override
    public int getExtraSettingsOffset()
    {
        return this.bufferMapper.getExtraSettingsOffset();
    }

    @Override
    public int getTimeslotCount()
    {
        return this.bufferMapper.getTimeslotCount();
    }

    /**
     * Like each method below, this answers for the layout built by the last rebuild.
     */
    @Override
    public int countParam(String pattern)
    {
        return this.bufferMapper.countParam(pattern);
    }

    @Override
    public int getParamSizeInBit(String paramName)
    {
        return this.bufferMapper.getParamSizeInBit(paramName);
    }

    @Override
    public SettingType getParamType(String paramName)
    {
        return this.bufferMapper.getParamType(paramName);
    }

    @Override
    public void setSignedValue(String paramName, int numIteration, int value)
    {
        this.bufferMapper.setSignedValue(paramName, numIteration, value);
    }

    @Override
    public int getSignedParam(String paramName, int numIteration)
    {
        return this.bufferMapper.getSignedParam(paramName, numIteration);
    }

    @Override
    public void setUnsignedValue(String paramName, int numIteration, int value)
    {
        this.bufferMapper.setUnsignedValue(paramName, numIteration, value);
    }

    @Override
    public int getUnsignedParam(String paramName, int numIteration)
    {
        return this.bufferMapper.getUnsignedParam(paramName, numIteration);
    }

    @Override
    public void setFloatValue(String paramName, int numIteration, float value)
    {
        this.bufferMapper.setFloatValue(paramName, numIteration, value);
    }

    @Override
    public void setBoolean(String key, int numIteration, boolean value)
    {
        this.bufferMapper.setBoolean(key, numIteration, value);
    }

    @Override
    public void setFloatArray(String key, double[] values)
    {
        this.bufferMapper.setFloatArray(key, values);
    }

    @Override
    public void setUnsignedArray(String key, int[] values)
    {
        this.bufferMapper.setUnsignedArray(key, values);
    }

    @Override
    public void setSignedArray(String key, int[] values)
    {
       this.bufferMapper.setSignedArray(key, values);
    }

    @Override
    public void exportSettingsInTxtFormat(File file, String... excludedParamsGroups) throws IOException
    {
        this.bufferMapper.exportSettingsInTxtFormat(file, excludedParamsGroups);
    }

    @Override
    public void exportSettingsInTxtFormatOld(File file, String... excludedParamsGroups) throws IOException
    {
        this.bufferMapper.exportSettingsInTxtFormatOld(file, excludedParamsGroups);
    }

    @Override
    public void exportSettingsInBinaryFile(File file) throws IOException
    {
        this.bufferMapper.exportSettingsInBinaryFile(file);
    }

    @Override
    public ByteBuffer getBuffer()
    {
        return this.bufferMapper.getBuffer();
    }

    @Override
    public int round(double value, double granularity)
    {
        return this.bufferMapper.round(value, granularity);
    }
}
