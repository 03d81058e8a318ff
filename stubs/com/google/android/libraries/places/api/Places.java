/*
 * Stand-in for Google Places (com.google.android.libraries.places). The served 6.x has no
 * autocomplete widget and needs Play services; this one only keeps the key it was given.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API key must not be empty");
        apiKey = key;
    }
}
