/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack. Only the members that the app calls are here.
 * Where the camera points.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
