package fr.m2m.hal.fw.properties;

/**
 * Properties of the Iguana TFM firmware: adds the sample count of the dual bank mode.
 */
public interface IIguanaFwTFMProperties extends IGekkoFwTFMProperties {

	int getTFMDoubleBankSampleCountMax();
}
