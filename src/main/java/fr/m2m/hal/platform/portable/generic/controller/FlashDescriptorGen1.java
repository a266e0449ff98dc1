package fr.m2m.hal.platform.portable.generic.controller;

/**
 * Flash descriptor of GEN1 platforms, loaded through FlashDescriptorServiceGen1.
 */
public class FlashDescriptorGen1 extends FlashDescriptor {

}
