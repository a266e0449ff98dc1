/*
 * Thin settings writer over a buffer mapper, which holds the settings buffer, its groups and the
 * parameter descriptions. Nearly every call is forwarded to the mapper. The only logic here
 * derives a setting's value range from its bit size and type, and picks which groups to leave out
 * of the lite text exports. The mapper should be initialized with default values before its buffer
 * is written or exported, and updateSettingsMapping refreshes its groups.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * - buffer writer - Compute parameters min/max values (for signed/unsigned/float types) - Export settings in txt format - Write settings in binary
 * file
 */
public abstract class AGenericFwGenericSettingsBufferWriter implements IGenericFwGenericSettingsBufferWriter {

    private final IPlatformProperties platformProperties;

    /**
     * Shared with subclasses both directly and through getBufferMapperSupport; all reads and
     * writes of the settings buffer go through this one mapper.
     */
    protected final IBufferMapperSupport bufferMapperSupport;

    public AGenericFwGenericSettingsBufferWriter(final IPlatformProperties platformProperties, final IBufferMapperSupport bufferMapper) {
        this.platformProperties = platformProperties;

        this.bufferMapperSupport = bufferMapper;
    }

    @Override
    public void updateSettingsMapping() {
        this.bufferMapperSupport.updateGroups();
    }

    @Override
    public double getSettingMaxValue(final String settingName) {
        // The range follows from the bit width stored for the setting. Unsigned and Flags on 8
        // bits give a maximum of 255, Signed on 8 bits gives 127, and Float must be exactly 32
        // bits. Any other type raises an unsupported-operation error.
        final int bitSize = this.bufferMapperSupport.getParamSizeInBit(settingName);
        final SettingType type = this.bufferMapperSupport.getParamType(settingName);
        switch (type) {
        case Flags:
        case Unsigned:
            // Flags share the Unsigned bounds: 0 up to 2^bitSize - 1.
            return Math.pow(2, bitSize) - 1;
        case Signed:
            return Math.pow(2, bitSize - 1) - 1;
        case Float:
            // Float.BYTES * 8 is 32; a float setting mapped to any other width is rejected rather
            // than given a range.
            if (bitSize != Float.BYTES * 8) {
                throw new HALInternalException("Float type must be coded on 32 bits!");
            }
            return Float.MAX_VALUE;
        default:
            throw new HALUnsupportedOperationException();
        }
    }

    @Override
    public double getSettingMinValue(final String settingName) {
        final int bitSize = this.bufferMapperSupport.getParamSizeInBit(settingName);
        final SettingType type = this.bufferMapperSupport.getParamType(settingName);
        switch (type) {
        case Flags:
        case Unsigned:
            return 0;
        case Signed:
            return -Math.pow(2, bitSize - 1);
        case Float:
            if (bitSize != Float.BYTES * 8) {
                throw new HALInternalException("Float type must be coded on 32 bits!");
            }
            return -Float.MAX_VALUE;
        default:
            throw new HALUnsupportedOperationException();
        }
    }

    @Override
    public boolean settingExists(final String settingName) {
        // Any count of one or more means the setting exists, so a name mapped several times still
        // counts as present.
        return this.bufferMapperSupport.countParam(settingName) >= 1;
    }

    @Override
    public void initializeWithDefaultValues(final int timeslotCount) {
        this.bufferMapperSupport.initializeWithDefaultValues(timeslotCount);
    }

    @Override
    public final void exportSettings(final File txtFile, final boolean isExportLite) throws IOException {
        // Lite exports leave out the DAC_CURVE and FIR_SET groups; a full export passes an empty
        // list, so nothing is left out.
        final String[] excludedGroups = isExportLite ? new String[] { "DAC_CURVE", "FIR_SET" } : new String[0];
        this.bufferMapperSupport.exportSettingsInTxtFormat(txtFile, excludedGroups);
    }

    @Override
    public final void exportSettingsOld(final File txtFile, final boolean isExportLite) throws IOException {
        // Same group exclusion as exportSettings, but written in the mapper's older text layout.
        final String[] excludedGroups = isExportLite ? new String[] { "DAC_CURVE", "FIR_SET" } : new String[0];
        this.bufferMapperSupport.exportSettingsInTxtFormatOld(txtFile, excludedGroups);
    }

    @Override
    public final void writeBuffer(final File binFile) throws IOException {
        // Writes the mapper's current buffer contents as is, so it reflects whatever values were
        // set since the last default initialization.
        this.bufferMapperSupport.exportSettingsInBinaryFile(binFile);
    }

    protected final IBufferMapperSupport getBufferMapperSupport() {
        return this.bufferMapperSupport;
    }

    @Override
    public ByteBuffer getBuff() {
        // Returns the mapper's own buffer object.
        return this.bufferMapperSupport.getBuffer();
    }

    protected IPlatformProperties getPlatformProperties() {
        return this.platformProperties;
    }
}
