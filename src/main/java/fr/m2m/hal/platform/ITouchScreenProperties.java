package fr.m2m.hal.platform;

/**
 * Properties of the platform's touch screen.
 */
public interface ITouchScreenProperties
{
    boolean hasLinearizationMode();

    boolean hasCalibrationMode();

    boolean hasTouchScreen();
}
