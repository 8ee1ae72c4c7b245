/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API). The real one
 * loads the maps renderer from the Play services app; the map stand-in draws nothing and needs no
 * loading, so initialisation always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return ConnectionResult.SUCCESS;
    }
}
