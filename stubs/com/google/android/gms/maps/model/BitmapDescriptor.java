/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack. Only the members that the app calls are here.
 * It only names the drawable resource that it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
