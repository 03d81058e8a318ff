package com.obvevia.militarygps.binoculars.widgets;

/**
 * Fonts from assets/fonts/, loaded once and cached: the metal detector's loader.
 */
public class Typefaces extends com.obvevia.militarygps.metal_detector.Typefaces {
}
