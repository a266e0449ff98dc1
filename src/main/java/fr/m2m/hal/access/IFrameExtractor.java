package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

/**
 * Decodes the frames of a data entry: where each value lies in a frame, and its extraction from the
 * bytes read there.
 */
public interface IFrameExtractor extends IFrameCharacteristics {
}
