package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

/**
 * TFM area split along Z in two zones, A (top) and B (bottom), sharing one row.
 */
public interface ITFMAreaPropertiesInternal extends ITFMAreaProperties {

	int getTofZa();

	int getTofZb();

	int getPixelZa();

	int getPixelZb();
}
