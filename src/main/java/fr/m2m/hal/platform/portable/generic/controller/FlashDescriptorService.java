/*
 * Adapts an IDataProvider to the calls FlashDescriptor.load makes, forwarding version, timestamp,
 * slot-count, emulation and session calls to the provider. The firmware-group list is fixed by
 * each subclass's constructor.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

public abstract class FlashDescriptorService implements IFlashDescriptorService {

    private final IDataProvider dataProvider;
    /**
     * getFwGroupSupported returns this array itself rather than a copy, so any change a caller
     * makes to it reaches this service.
     */
    private final IDataProvider.FwGroup[] fwGroupSupported;

    public FlashDescriptorService(final IDataProvider dataProvider,
            final IDataProvider.FwGroup[] fwGroupSupported) {
        this.dataProvider = dataProvider;
        this.fwGroupSupported = fwGroupSupported;
    }

    @Override
    public boolean useEmulation() {
        return this.dataProvider.useEmulation();
    }

    @Override
    public void openSession() {
        // Any code other than NoError becomes a HALOpenSessionException, so callers never see
        // which session error occurred.
        if (this.dataProvider.openSession() != IDataProvider.EDPCSessionError.DPC_Session_NoError) {
            throw new HALOpenSessionException();
        }
    }

    @Override
    public IDataProvider.FwGroup[] getFwGroupSupported() {
        return this.fwGroupSupported;
    }

    @Override
    public int getFlashVersion(IDataProvider.FwGroup group, int slot) {
        return this.dataProvider.getFlashVersion(group, slot);
    }

    @Override
    public int getFlashTimestamp(IDataProvider.FwGroup group, int slot) {
        return this.dataProvider.getFlashTimestamp(group, slot);
    }

    @Override
    public int getSlotCountMax(IDataProvider.FwGroup group) {
        return this.dataProvider.getSlotCountMax(group);
    }

    @Override
    public void closeSession() {
        this.dataProvider.closeSession();
    }

}
