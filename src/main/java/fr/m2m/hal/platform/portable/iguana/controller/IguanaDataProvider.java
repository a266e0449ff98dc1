/*
 * Extends the gen2 data provider so that opening a session first asks the HCM system to turn power
 * save mode off, with or without a firmware group and slot. If that request reports failure, a
 * HALInternalException is thrown and the base session is never opened. Each power save request is
 * timed and its duration is logged.
 */
package fr.m2m.hal.platform.portable.iguana.controller;

import fr.cea.impact.core.LogSettings;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderGen2;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * The Iguana DataProvider
 */
public class IguanaDataProvider extends DataProviderGen2 {

    private final IHCMSystem hcmSystem;
    /**
     * Instantiates a new HAL Data provider.
     *
     * @param halRoot : The HAL settings and firmware directory path
     * @param hcmSystem : The Project Iguana client initialized with the HCM
     */
    public IguanaDataProvider(String halRoot, IHCMSystem hcmSystem) {
        super(halRoot);
        this.hcmSystem = hcmSystem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDataProvider.EDPCSessionError openSession()
    {
        // Power saving has to be off before the session opens, and a false result aborts the call
        // before super.openSession runs.
        if (!setPowerSaveMode(EnumPowerSaveMode.PSM_None)) {
            throw new HALInternalException("Fail to disable power save mode !");
        }
        return super.openSession();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IDataProvider.EDPCSessionError openSession(IDataProvider.FwGroup group, int slot)
    {
        // Applies the same power save check as the no-argument overload before the group and slot
        // session is opened.
        if (!setPowerSaveMode(EnumPowerSaveMode.PSM_None)) {
            throw new HALInternalException("Fail to disable power save mode !");
        }
        return super.openSession(group, slot);
    }

    /**
     * Returns the HCM system's own success flag without changing it. The call is timed with the
     * shared chrono, and the duration is printed with the mode name.
     */
    private boolean setPowerSaveMode(EnumPowerSaveMode enumPowerSaveMode) {
        LogSettings.chrono.start();
        boolean res = getHCMSystem().setPowerSaveMode(enumPowerSaveMode);
        LogSettings.chrono.stop();
        LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE][" + enumPowerSaveMode.name() + "]"));
        return res;
    }
    
    private IHCMSystem getHCMSystem() {
        return hcmSystem;
    }
}
