package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.IPlatformProperties;

/**
 * Properties of a first generation platform: the apodization of the FIR computed in Java.
 */
public interface IPlatformGenericPropertiesGen1 extends IPlatformProperties
{
    boolean getFIRApodizationEnabled();

    double getFIRApodizationCoefA0();

    double getFIRApodizationCoefA1();

    double getFIRApodizationCoefA2();

    double getFIRApodizationCoefA3();

    double getFIRApodizationCoefA4();
}
