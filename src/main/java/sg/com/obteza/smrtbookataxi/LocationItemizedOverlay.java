/*
 * Turns a pair of microdegree coordinates into MarkerOptions with a title, a snippet and a
 * drawable icon; it returns null when either coordinate is null, e.g. 1300000 becomes 1.3.
 */
package sg.com.obteza.smrtbookataxi;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationItemizedOverlay {

	public LocationItemizedOverlay() {
	}

	public MarkerOptions addItem(String title, String snippet, Integer latE6, Integer lngE6, int icon) {
		if (latE6 != null && lngE6 != null) {
			LatLng curLatLng = new LatLng(latE6 / 1E6, lngE6 / 1E6);
			MarkerOptions options = new MarkerOptions()
										.position(curLatLng)
										.title(title)
										.snippet(snippet)
										.icon(BitmapDescriptorFactory.fromResource(icon));
			return options;
		}
		return null;
	}

}
