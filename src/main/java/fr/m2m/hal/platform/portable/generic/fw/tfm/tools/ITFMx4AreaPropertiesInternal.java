package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

/**
 * TFM area split along Z in four zones, A to D, each sharing one row with the next.
 */
public interface ITFMx4AreaPropertiesInternal extends ITFMAreaPropertiesInternal {

	int getTofZc();

	int getTofZd();

	int getPixelZc();

	int getPixelZd();
}
