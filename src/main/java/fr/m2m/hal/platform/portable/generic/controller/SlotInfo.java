/*
 * Immutable record of one firmware flash slot. It holds the group, slot index, raw version and
 * timestamp. It also holds the category and build split out of the version, and a date text
 * decoded from the timestamp, all fixed at construction.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

public class SlotInfo implements ISlotInfo {
    private final IDataProvider.FwGroup group;
    private final int slot;
    private final int category;
    private final int build;
    private final int version;
    private final int timestamp;
    private final String timestampFormatted;

    // Unpacks the bit fields of a firmware timestamp into "dd/MM/2yyy-HH:mm:ss".
    static String decodeTimestamp(final int timestamp) {
        final int second = (timestamp >> 0) & 0x3f;
        final int minute = (timestamp >> 6) & 0x3f;
        final int hour = (timestamp >> 12) & 0x1f;
        final int year = (timestamp >> 17) & 0x3f;
        final int month = (timestamp >> 23) & 0xf;
        final int day = (timestamp >> 27) & 0x1f;
        // The year field is 6 bits (0–63) and is printed after a literal "2" as three digits, so
        // field 23 gives "2023". Field 0 gives "2000".
        return String.format("%02d/%02d/2%03d-%02d:%02d:%02d", day, month, year, hour, minute,
                second);
    }

    public SlotInfo(final IDataProvider.FwGroup group, final int slot, final int version,
            final int timestamp) {
        this.group = group;
        this.slot = slot;
        // Category is bits 8–15 and build is bits 0–7 of the version; version 0x0305 gives
        // category 3 and build 5, while higher bits are kept only in version.
        this.category = (version >> 8) & 0xff;
        this.build = version & 0xff;
        this.version = version;
        this.timestamp = timestamp;
        // The date text is decoded once here, so getTimestampFormatted does no work per call.
        this.timestampFormatted = decodeTimestamp(timestamp);
    }

    @Override
    public IDataProvider.FwGroup getFwGroup() {
        return this.group;
    }

    @Override
    public int getFwSlotIdx() {
        return this.slot;
    }

    public int getCategory() {
        return this.category;
    }

    public int getBuild() {
        return this.build;
    }

    public int getVersion() {
        return this.version;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public String getTimestampFormatted() {
        return this.timestampFormatted;
    }

}
