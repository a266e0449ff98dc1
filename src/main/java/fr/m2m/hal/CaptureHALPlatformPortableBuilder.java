/*
 * Chooses and builds the hardware platform object for a portable acquisition system, first
 * resolving AUTO settings through hardware identification. Each supported platform has a real and
 * an emulated variant, which differ only in the temporary root and the emulation flag passed on.
 * Platforms built by one builder instance share a single lazily created HCM client. Loading the
 * class starts the native data provider before any platform is built.
 */
package fr.m2m.hal;

import fr.hcm.client.HCMSystem;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericFrameServices;
import fr.m2m.hal.platform.portable.iguana.PlatformIguana;
import fr.m2m.hal.platform.portable.lowlevel.DataProviderAPINative;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;

import java.io.File;
import java.util.Optional;

public class CaptureHALPlatformPortableBuilder implements IPlatformBuilder {

	public IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu,
			final EnumPlatform _enumPlatform,
			final EnumMuxUS _muxUS,
			final Optional<IPlatformUiHelper> uiHelperOpt) {

		// AUTO values are replaced by what HwIdentification reports; explicit values are used as
		// given.
		final EnumPlatform enumPlatform = ((_enumPlatform == EnumPlatform.AUTO) ?
				HwIdentification.get().getPlatform() :
					_enumPlatform);
		final EnumMuxUS muxUS = ((_muxUS == EnumMuxUS.MUX_AUTO) ? 
				HwIdentification.get().getMuxUS() :
					_muxUS);

		switch(enumPlatform) {
		case GEKKO: 
			return new PlatformGekko(halRoot, tmpRootRealSystem, muxUS, false, getHCMSystem());
		case GEKKO_EMU: 
			return new PlatformGekko(halRoot, tmpRootPCEmu, muxUS, true, getHCMSystem());
		case MANTIS: 
			return new PlatformMantis(halRoot, tmpRootRealSystem, muxUS, false, getHCMSystem());
		case MANTIS_EMU: 
			return new PlatformMantis(halRoot, tmpRootPCEmu, muxUS, true, getHCMSystem());
		case SALAMANDER: 
			return new PlatformSalamander(halRoot, tmpRootRealSystem, muxUS, false, getHCMSystem());
		case SALAMANDER_EMU: 
			return new PlatformSalamander(halRoot, tmpRootPCEmu, muxUS, true, getHCMSystem());
		case IGUANA: 
			return new PlatformIguana(halRoot, tmpRootRealSystem, muxUS, false, getHCMSystem());
		case IGUANA_EMU: 
			return new PlatformIguana(halRoot, tmpRootPCEmu, muxUS, true, getHCMSystem());
		// Any value not listed above returns null, so callers must check the result.
		default: 
			return null;
		}
	}

	/**
	 * Returns the same kind of generic frame-services object for all eight listed platforms, with
	 * no HCM client or temporary roots involved; any other value returns null.
	 */
	public IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform) {
		switch(enumPlatform) {
		case GEKKO: 
		case GEKKO_EMU: 
		case MANTIS: 
		case MANTIS_EMU: 
		case SALAMANDER: 
		case SALAMANDER_EMU: 
		case IGUANA: 
		case IGUANA_EMU: 
			return new PlatformGekkoGenericFrameServices();
		default: 
			return null;
		}
	}

	// HCM client
	private HCMSystem hcmSystem = null;

	// Initialises the native data provider when the class is loaded
	static {
		DataProviderAPINative.getInstance();
	}

	/**
	 * Creates the client on first use and returns that same instance afterwards, so every platform
	 * built by this builder shares it.
	 */
	private IHCMSystem getHCMSystem() {
		if(hcmSystem == null) {
			hcmSystem = new HCMSystem();
		}
		return hcmSystem;
	}

}
