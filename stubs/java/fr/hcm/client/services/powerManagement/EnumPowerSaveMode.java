/*
 * Stand-in for the power modes of the instrument's system service client (HCM), which is not here.
 */
package fr.hcm.client.services.powerManagement;

/**
 * Power save modes of the instrument.
 */
public enum EnumPowerSaveMode
{
    /** No power save: the acquisition hardware stays powered. */
    PSM_None,
    /** Power save allowed. */
    PSM_Enabled
}
