package fr.m2m.hal;

/**
 * A platform the host drives.
 */
public interface IPlatform {

	/**
	 * @return bytes free for recording
	 */
	long getStorageFreeSpace();
}
