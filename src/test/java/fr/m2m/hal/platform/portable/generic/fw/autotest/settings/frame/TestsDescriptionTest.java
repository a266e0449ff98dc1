/*
 * Checks TestsDescription.load on small CSV files written to a temp folder. countOf reports the
 * results per GroupTest, and a second row with the same result id in a group makes load throw
 * HALInternalException with a fixed message.
 */
package fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The autotest description CSV: results counted per group, a result id unique in its group.
 */
public class TestsDescriptionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the lines joined by \n as UTF-8 into a new temp file, with no trailing newline, and
     * returns its path for load().
     */
    private String csv(final String... lines) throws IOException
    {
        final File file = folder.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void resultsAreCountedPerGroup() throws IOException
    {
        final TestsDescription description = new TestsDescription();
        // The input also holds a '#' header and an empty line; the counts below show that neither
        // adds a result.
        description.load(csv("# group;testId;description;resultId;resultDescription;dataType;min;max;validMin;validMax;unit",
                             "DDR_0;1;walk;0;errors;uint32;0;100;0;0;count",
                             "",
                             "DDR_0;1;walk;1;address;uint32;0;100;0;0;hex",
                             "HT;4;tension;0;voltage;float;0;100;10;90;V"));

        // DDR_0 has two rows, result ids 0 and 1 under test 1, so 2. A group absent from the file,
        // such as LVDS, counts 0.
        assertEquals(2, description.countOf(GroupTest.DDR_0));
        assertEquals(1, description.countOf(GroupTest.HT));
        assertEquals(0, description.countOf(GroupTest.LVDS));
    }

    @Test
    public void aResultIdRepeatedInAGroupIsRefused() throws IOException
    {
        // Same group ADC_0, same test 2 and same result id 5; only the result description differs,
        // so the refusal rests on the id, not the text.
        final String path = csv("ADC_0;2;ramp;5;gain;float;0;1;0;1;dB",
                                "ADC_0;2;ramp;5;offset;float;0;1;0;1;dB");
        try {
            new TestsDescription().load(path);
            fail("repeated result id accepted");
        } catch (final HALInternalException expected) {
            // The exact message is compared, so changing its wording breaks this test.
            assertEquals("Result id duplicated!", expected.getMessage());
        }
    }
}
