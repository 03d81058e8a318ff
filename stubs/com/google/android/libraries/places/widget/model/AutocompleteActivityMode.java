/*
 * Stand-in for Google Places' AutocompleteActivityMode (the served 6.x lacks the autocomplete
 * widget): how the autocomplete screen is shown.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN }
