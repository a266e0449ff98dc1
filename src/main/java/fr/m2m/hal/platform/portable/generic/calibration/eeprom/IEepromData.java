package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

/**
 * A calibration table kept in one block of the instrument's EEPROM.
 */
public interface IEepromData
{
    /**
     * @return true once read() has loaded values
     */
    boolean hasBeenRead();

    /**
     * @return false when the block holds no valid table
     */
    boolean read();

    short[] getData();

    boolean write(short[] data);

    /**
     * Erases the block.
     */
    boolean clear();
}
