package fr.m2m.hal.settings.data.interfaces;

/**
 * Envelope algorithm of a TFM image (sent to the processing library by ordinal).
 */
public enum ETfmEnvelopeAlgo {
	FIR
}
