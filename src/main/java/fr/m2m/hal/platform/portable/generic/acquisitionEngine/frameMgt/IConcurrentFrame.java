package fr.m2m.hal.platform.portable.generic.acquisitionEngine.frameMgt;

/**
 * Frame holder shared between threads: a caller holds the frame across several calls between
 * lockFrame and unlockFrame.
 */
public interface IConcurrentFrame extends IFrameEx {

    void lockFrame();

    void unlockFrame();
}
