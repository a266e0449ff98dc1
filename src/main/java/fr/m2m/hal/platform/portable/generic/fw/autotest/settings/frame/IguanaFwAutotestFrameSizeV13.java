/*
 * Sizes the blocks of a version 13 autotest frame on Iguana hardware. Construction checks the
 * platform, then loads a test description CSV chosen by hardware revision into testsDescription.
 * getAutotestBlockSize later reads its test counts from that description, so the file is loaded
 * before any size can be asked for. Shot, FMC and software blocks are always empty, and the header
 * size comes from FrameCharacterizer for version 13.
 */
package fr.m2m.hal.platform.portable.generic.fw.autotest.settings.frame;

import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.AGenericFrameSize;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataAutotest;

import java.io.File;

public class IguanaFwAutotestFrameSizeV13 extends AGenericFrameSize {

	// =========================================================================
	// Attributes
	// =========================================================================
	
    private final int FRAME_HEADER_SIZE = FrameCharacterizer.getHeaderSize(13);
	private final TestsDescription testsDescription = new TestsDescription();

	// =========================================================================
	// Constructors
	// =========================================================================

	public IguanaFwAutotestFrameSizeV13() {
        // The platform is checked before loading, so a wrong platform never reads the CSV.
        if(HwIdentification.get().getPlatform() != EnumPlatform.IGUANA &&
          HwIdentification.get().getPlatform() != EnumPlatform.IGUANA_EMU) {
            throw new HALInternalException("Bad platform; Only on Iguana");
        }
		// If GEK_HAL_HOME is unset, getenv gives null and File treats the child path as relative
		// to the working directory.
		testsDescription.load(new File(System.getenv("GEK_HAL_HOME"), "PlatformPortable/Gen2/" + getPlatformDirName() + "/FwAutoTest/testsDescription.csv").getAbsolutePath());
    }

	// =========================================================================
	// Getters
	// =========================================================================
	
	private static String getPlatformDirName() {
        int rev = HwIdentification.get().getPlatformRevision();
	    String platformDir = "Iguana";
        // Revisions 0 and 1 share the plain directory; revision 4 gives 'A' + 3 = 'D', so
        // Iguana_RevD.
        switch(rev) {
            case 0:
            case 1:
                break;
            default:
                // Revision 2 maps to "_RevB", 3 to "_RevC", ...
                platformDir += "_Rev" + (char)('A' + rev - 1);
        	    break;
        }
        return platformDir;
    }

	/** {@inheritDoc} */
	@Override
	public int getFrameHeaderSize() {
		return FRAME_HEADER_SIZE;
	}

    /** {@inheritDoc} */
    @Override
	public int getShotBlockSize(final IFullSettingsData data) {
		return 0;
	}

    /** {@inheritDoc} */
    @Override
	public int getFMCBlockSize(final IFullSettingsData data) {
		return 0;
	}

    /** {@inheritDoc} */
    @Override
	public int getSwBlockSize(final IFullSettingsData data) {
		return 0;
	}

    /** {@inheritDoc} */
    @Override
	public int getAutotestBlockSize(final IFullSettingsData _data) {
		// The cast fails with ClassCastException unless the settings are autotest settings.
		IFullSettingsDataAutotest data = (IFullSettingsDataAutotest) _data;
		int blockSize = 0;
		// Each enabled group costs 4 bytes plus 6 per described test; with groups of 3 and 5 tests
		// enabled this is 22 + 34 = 56, then 84 once the common block is added.
		for (IFullSettingsDataAutotest.GroupTest groupTest : IFullSettingsDataAutotest.GroupTest.values()) {
			if (data.isTestEnabled(groupTest) == true) {
				// Add group size
				blockSize += 4;
				// Add sub test size
				blockSize += getTestCount(groupTest) * 6;
			}
		}
		// With no enabled group the common 28 bytes are left out and the result is 0.
		if (blockSize > 0) {
			// Add common data size
			blockSize += 28;
		}
		return blockSize;
	}

	// =========================================================================
	// Utils
	// =========================================================================
	
	private int getTestCount(final IFullSettingsDataAutotest.GroupTest groupTest) {
		// A group absent from the CSV counts as zero tests.
		return testsDescription.countOf(groupTest);
	}

}
