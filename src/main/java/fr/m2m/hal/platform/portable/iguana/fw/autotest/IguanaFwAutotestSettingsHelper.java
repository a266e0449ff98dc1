/*
 * Command-line tool that builds a binary settings file for the autotest firmware from CSV
 * definitions, configured through JVM system properties. It fills a buffer mapper with defaults
 * for the given timeslot count and stamps settings version 13. When ADJUST_TEST_SIZE is true, it
 * reads the at_* test flags back from that buffer into a settings object. The V13 frame-size model
 * then computes the frame, autotest block and footer sizes, which are written back before the
 * buffer is exported.
 */
package fr.m2m.hal.platform.portable.iguana.fw.autotest;

import fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame.IguanaFwAutotestFrameSizeV13;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupGenerator;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;

import java.io.File;
import java.io.IOException;

public class IguanaFwAutotestSettingsHelper {

    public static void main(String[] args) {
        // All inputs are system properties. TIMESLOT_COUNT must be present and an integer, or
        // parseInt throws before anything is generated, while an absent ADJUST_TEST_SIZE parses as
        // false.
        final String SETTINGS_CSV = System.getProperty("SETTINGS_CSV");
        final String GROUPS_CSV = System.getProperty("GROUPS_CSV");
        final String TIMESLOT_COUNT = System.getProperty("TIMESLOT_COUNT");
        final String ADJUST_TEST_SIZE = System.getProperty("ADJUST_TEST_SIZE");
        final String SETTINGS_BIN_OUT = System.getProperty("SETTINGS_BIN_OUT");

        int timeslotCount = Integer.parseInt(TIMESLOT_COUNT);
        final BufferMapperSupport bufferMapperSupport = new BufferMapperSupport(new GroupGenerator(new File(GROUPS_CSV), new File(SETTINGS_CSV)));
        // Defaults must be in place before the test flags are read below, because initializeAtTest
        // reads them from this same buffer.
        bufferMapperSupport.initializeWithDefaultValues(timeslotCount);
        bufferMapperSupport.setUnsignedValue("settings_version", 0, 13);

        if (Boolean.parseBoolean(ADJUST_TEST_SIZE)) {
            final IguanaFwAutotestFrameSizeV13 fwAutotestFrameSizeV13 = new IguanaFwAutotestFrameSizeV13();
            final FullSettingsDataAutotest settings = new FullSettingsDataAutotest();
            // Each flag is read from the default-filled buffer, and defaultState false means a
            // group whose parameter is missing from the CSV stays disabled.
            initializeAtTest(bufferMapperSupport, settings, false, "at_ddr_0", GroupTest.DDR_0);
            initializeAtTest(bufferMapperSupport, settings, false, "at_ddr_1", GroupTest.DDR_1);
            initializeAtTest(bufferMapperSupport, settings, false, "at_lvds", GroupTest.LVDS);
            initializeAtTest(bufferMapperSupport, settings, false, "at_flash_0", GroupTest.FLASH_0);
            initializeAtTest(bufferMapperSupport, settings, false, "at_flash_1", GroupTest.FLASH_1);
            initializeAtTest(bufferMapperSupport, settings, false, "at_flash_2", GroupTest.FLASH_2);
            initializeAtTest(bufferMapperSupport, settings, false, "at_afe_0", GroupTest.AFE_0);
            initializeAtTest(bufferMapperSupport, settings, false, "at_afe_1", GroupTest.AFE_1);
            initializeAtTest(bufferMapperSupport, settings, false, "at_afe_2", GroupTest.AFE_2);
            initializeAtTest(bufferMapperSupport, settings, false, "at_afe_3", GroupTest.AFE_3);
            initializeAtTest(bufferMapperSupport, settings, false, "at_adc_0", GroupTest.ADC_0);
            initializeAtTest(bufferMapperSupport, settings, false, "at_adc_1", GroupTest.ADC_1);
            initializeAtTest(bufferMapperSupport, settings, false, "at_ht", GroupTest.HT);
            // Sizes are derived only after every group has been set, since they depend on which
            // tests the settings enable. Only the autotest block size goes through setUnsigned,
            // which tolerates a missing parameter; the other three are written directly.
            bufferMapperSupport.setUnsignedValue("size_frame_lossless", 0, fwAutotestFrameSizeV13.getFrameSize(settings));
            setUnsigned(bufferMapperSupport, "size_fw_packet_autotest", 0, fwAutotestFrameSizeV13.getAutotestBlockSize(settings));
            bufferMapperSupport.setUnsignedValue("addr_footer_lossless", 0, fwAutotestFrameSizeV13.getFrameFooterAddress(settings));
            bufferMapperSupport.setUnsignedValue("size_footer_lossless", 0, fwAutotestFrameSizeV13.getFrameFooterSize(settings));
        }

        // A write failure is reported on stderr and its cause rethrown as a RuntimeException, so
        // main ends with a stack trace rather than returning normally.
        try {
            bufferMapperSupport.exportSettingsInBinaryFile(new File(SETTINGS_BIN_OUT));
            System.err.println("File generated: <" + SETTINGS_BIN_OUT + ">");
        } catch (IOException cause) {
            System.err.println("Failed to generate binary settings file !");
            throw new RuntimeException(cause);
        }
    }

    /**
     * Enables groupeTest when the parameter exists and its first iteration holds a non-zero value.
     * When the parameter is absent, it logs the fallback and uses defaultState instead. A present
     * parameter set to 0 does not disable anything; the test keeps whatever state settings already
     * had.
     */
    private static void initializeAtTest(BufferMapperSupport bufferMapperSupport, FullSettingsDataAutotest settings, boolean defaultState, String paramName, GroupTest groupeTest) {
        if (bufferMapperSupport.countParam(paramName) > 0) {
            if (bufferMapperSupport.getUnsignedParam(paramName, 0) != 0) {
                settings.enableTest(groupeTest);
            }
        } else {
            System.err.println("Settings " + paramName + " not defined; default value = " + defaultState);
            if (defaultState) {
                settings.enableTest(groupeTest);
            }
        }
    }

    /**
     * Writes value only when the parameter is defined; otherwise it reports the missing name on
     * stderr and leaves the buffer as it was.
     */
    private static void setUnsigned(BufferMapperSupport bufferMapperSupport, String paramName, int numIteration, int value) {
        if (bufferMapperSupport.countParam(paramName) > 0) {
            bufferMapperSupport.setUnsignedValue(paramName, numIteration, value);
        } else {
            System.err.println("Settings " + paramName + " not defined");
        }
    }
}
