package fr.m2m.hal.platform.portable.salamander.controller;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderGen1;

/**
 * The Salamander data provider: GEN1, with power save turned off before each session opens.
 */
public class SalamanderDataProvider extends DataProviderGen1 {

	private final IHCMSystem hcmSystem;

	/**
	 * @param halRoot : The HAL settings and firmware directory path
	 * @param hcmSystem : The client of the instrument's system service
	 */
	public SalamanderDataProvider(final String halRoot, final IHCMSystem hcmSystem) {
		super(halRoot);
		this.hcmSystem = hcmSystem;
	}

	@Override
	public EDPCSessionError openSession() {
		this.disablePowerSave();
		return super.openSession();
	}

	@Override
	public EDPCSessionError openSession(final FwGroup group, final int slot) {
		this.disablePowerSave();
		return super.openSession(group, slot);
	}

	private void disablePowerSave() {
		LogSettings.chrono.start();
		final boolean res = this.hcmSystem.setPowerSaveMode(EnumPowerSaveMode.PSM_None);
		LogSettings.chrono.stop();
		LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE][" + EnumPowerSaveMode.PSM_None.name() + "]"));
		if (!res) {
			throw new HALInternalException("Fail to disable power save mode !");
		}
	}
}
