/*
 * Builds and queries a catalogue of firmware slots read from flash. load() opens a session on the
 * given service and reads version and timestamp for each slot index of each supported group. It
 * stores a SlotInfo under a 64-bit key built from those two values. getSlot later looks up the
 * same version/timestamp pair and checks its category. The map and emulation flag are replaced on
 * each load, so getSlot only sees what the last load found.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class FlashDescriptor implements IFirmwareAvailableInfo {
    private boolean useEmulation;
    /**
     * Each key holds the version in its high 32 bits and the timestamp in its low 32 bits.
     */
    private final Map<Long, SlotInfo> slotInfos;

    public FlashDescriptor() {
        this.slotInfos = new HashMap<>();
        this.useEmulation = false;
    }

    protected boolean useEmulation() {
        return this.useEmulation;
    }

    protected void clear() {
        this.slotInfos.clear();
    }

    @Override
    public ISlotInfo getSlot(IDataProvider.FwGroup group, int category, int version, int timestamp) {
        // The mask stops a negative timestamp from sign-extending into the version bits; version
        // 0x0102 with timestamp 0x80000000 gives key 0x0000010280000000.
        final long key = ((long)version << 32) | (timestamp & 0xFFFFFFFFL);
        final SlotInfo slotInfo = this.slotInfos.get(key);
        if (slotInfo == null) {
            throw new HALInternalException("FW category=" + category + " version=" + version
                    + " timestamp=" + String.format("0x%08X", timestamp) + " not found !");
        } else if (category != slotInfo.getCategory()) {
            // A matching version/timestamp pair is still rejected when its category (bits 8–15 of
            // the version) differs from the requested one.
            throw new HALInternalException("Fw category mismatch; expected <" + category
                    + ">, Fw version tagged with category <" + slotInfo.getCategory() + ">!");
        } else {
            return slotInfo;
        }
    }

    public void load(final IFlashDescriptorService flashDescriptorService) {
        this.useEmulation = flashDescriptorService.useEmulation();
        // The map is emptied before reading, so slots that are no longer found do not survive a
        // reload.
        this.clear();
        flashDescriptorService.openSession();
        for (final IDataProvider.FwGroup group : flashDescriptorService.getFwGroupSupported()) {
            for (int i = 0; i < flashDescriptorService.getSlotCountMax(group); i++) {

                final int version = flashDescriptorService.getFlashVersion(group, i);
                final int timestamp = flashDescriptorService.getFlashTimestamp(group, i);
                final long key = ((long)version << 32) | (timestamp & 0xFFFFFFFFL);
                // An erased slot (version and timestamp -1) gives key -1 and is left out. When two
                // slots share a key, the slot read last replaces the earlier one.
                if (key != -1) {
                    this.slotInfos.put(key, new SlotInfo(group, i, version, timestamp));
                }

            }
        }
        flashDescriptorService.closeSession();
    }

}
