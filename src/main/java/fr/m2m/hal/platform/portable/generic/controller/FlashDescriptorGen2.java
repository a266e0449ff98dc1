package fr.m2m.hal.platform.portable.generic.controller;

/**
 * Flash descriptor of GEN2 platforms, loaded through FlashDescriptorServiceGen2.
 */
public class FlashDescriptorGen2 extends FlashDescriptor {

}
