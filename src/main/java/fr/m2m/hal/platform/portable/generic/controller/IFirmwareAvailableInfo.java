package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * The firmware slots present on the board.
 */
public interface IFirmwareAvailableInfo {

    /**
     * @return the slot holding the firmware of this version and timestamp; throws when it is
     *         absent or tagged with another category
     */
    ISlotInfo getSlot(IDataProvider.FwGroup group, int category, int version, int timestamp);

}
