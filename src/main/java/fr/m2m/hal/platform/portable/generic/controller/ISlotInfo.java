package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Where a firmware sits in the flash: its group and slot index, as openSession takes them.
 */
public interface ISlotInfo {

    IDataProvider.FwGroup getFwGroup();

    int getFwSlotIdx();

}
