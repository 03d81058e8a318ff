/*
 * Stand-in for Google Maps' MapsInitializer (Play services, not on these machines). The real one
 * loads the maps code from the Play services app so that the factories work before a map exists;
 * here the factories work as they are, so it only checks its argument and answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("context must not be null");
        return 0;
    }
}
