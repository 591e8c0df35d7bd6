/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack. Only the members that the app calls are here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
