/*
 * Callbacks from CustomMapView for map readiness, camera movement starting, and the camera's
 * settled centre.
 */
package sg.com.obteza.smrtbookataxi;

import com.google.android.gms.maps.GoogleMap;

public interface OnGoogleMapListener {

	public abstract void onMapConnected(GoogleMap googleMap);
	public abstract void onLocationSelected(Double latitude, Double longitude);
	public abstract void onLocationSelecting();

}
