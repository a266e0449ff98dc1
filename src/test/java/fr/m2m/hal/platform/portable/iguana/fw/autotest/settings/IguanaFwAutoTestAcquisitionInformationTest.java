package fr.m2m.hal.platform.portable.iguana.fw.autotest.settings;

import static org.junit.Assert.assertEquals;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IFrameSize;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest.GroupTest;

import org.junit.Test;

/**
 * The autotest frame of the board's Iguana, sized from hal/.../FwAutoTest/testsDescription.csv
 * (GEK_HAL_HOME) for the enabled test groups.
 */
public class IguanaFwAutoTestAcquisitionInformationTest
{
    @Test
    public void frameHoldsTheResultsOfTheEnabledGroups()
    {
        final IguanaFwAutoTestAcquisitionInformationGenerator generator = new IguanaFwAutoTestAcquisitionInformationGenerator();
        final FullSettingsDataAutotest settings = new FullSettingsDataAutotest();
        final IFrameSize frame = generator.getFrameSizeFw();

        // No group: header (88) and footer (6 + 2 padding), no autotest block.
        assertEquals(0, frame.getAutotestBlockSize(settings));
        assertEquals(96, generator.getAcquisitionInformation(settings).getFrameSize());

        // DDR_0 holds 2 results, HT 3: 28 + (4 + 2 x 6) + (4 + 3 x 6) = 66 bytes after the header.
        settings.enableTest(GroupTest.DDR_0);
        settings.enableTest(GroupTest.HT);
        final IAcquisitionInformationEx info = generator.getAcquisitionInformation(settings);
        assertEquals(66, frame.getAutotestBlockSize(settings));
        assertEquals(154, frame.getFrameFooterAddress(settings));
        assertEquals(160, info.getFrameFwSize());
        assertEquals(160, info.getFrameSwSize());
        assertEquals(0, info.getSalvoCount());
    }
}
