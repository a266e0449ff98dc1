package fr.m2m.hal;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;

import java.io.File;
import java.util.Optional;

/**
 * Creates the platform a host drives, or the frame services that review recorded data.
 */
public interface IPlatformBuilder {

	/**
	 * @param halRoot the HAL root (platform folders)
	 * @param tmpRootRealSystem temporary folder of a platform on its instrument
	 * @param tmpRootPCEmu temporary folder of an emulated platform
	 * @param enumPlatform the platform, AUTO for the one the board identifies
	 * @param muxUS the MUX, MUX_AUTO for the one the board identifies
	 * @return the platform, null for a platform this builder does not know
	 */
	IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS,
			Optional<IPlatformUiHelper> uiHelperOpt);

	/**
	 * @return the frame services of the platform, null for a platform this builder does not know
	 */
	IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform);
}
