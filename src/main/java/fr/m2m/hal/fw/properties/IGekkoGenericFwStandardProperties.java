package fr.m2m.hal.fw.properties;

/**
 * Properties of the standard firmwares.
 */
public interface IGekkoGenericFwStandardProperties extends IGekkoGenericFwGenericProperties {
}
