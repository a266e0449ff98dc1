/*
 * Lets callers open a session, read the supported firmware groups, each group's slot count and
 * each slot's version and timestamp, then close the session.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Flash slot queries that FlashDescriptor.load makes, inside one session.
 */
public interface IFlashDescriptorService {

    boolean useEmulation();

    void openSession();

    IDataProvider.FwGroup[] getFwGroupSupported();

    int getFlashVersion(IDataProvider.FwGroup group, int slot);

    int getFlashTimestamp(IDataProvider.FwGroup group, int slot);

    int getSlotCountMax(IDataProvider.FwGroup group);

    void closeSession();

}
