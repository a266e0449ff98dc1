package fr.m2m.hal.fw;

/**
 * Categories of firmware a platform can open.
 */
public enum EnumFirmwareCategory
{
    /** Conventional and phased-array acquisition with gates. */
    STANDARD,
    /** Total focusing method. */
    TFM,
    /** Adaptive total focusing method. */
    ATFM,
    /** Total focusing method, high resolution. */
    TFM_HR,
    /** Hardware self tests. */
    AUTOTEST
}
