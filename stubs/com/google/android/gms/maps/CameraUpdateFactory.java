/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack. Only the members that the app calls are here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
