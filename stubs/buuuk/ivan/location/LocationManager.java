/*
 * A small working replacement for the maker's own location helper, which is not published:
 * written from the app's callers only (BookingActivity, AddFavouriteActivity). It asks the
 * platform android.location.LocationManager for fixes from the GPS and network providers that
 * exist, only while ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted, on the main
 * looper, and tells its listeners each new fix. Under Robolectric a test feeds a fix with
 * ShadowLocationManager.simulateLocation and then idles the main looper.
 */
package buuuk.ivan.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationManager {

    public interface OnLocationUpdateListener {
        void onLocationUpdated(double lat, double lng);
    }

    private static final String TAG = "LocationManager";
    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER
    };

    private static LocationManager instance;

    private final Context context;
    // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener may remove itself (or
    // another) from inside onLocationUpdated.
    private final List<OnLocationUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private boolean requested;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            onNewFix(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationManager(Context appContext) {
        this.context = appContext;
    }

    /**
     * One instance for the process. A new one is made only when the application object changes,
     * which happens between Robolectric tests, never in a real process.
     */
    public static synchronized LocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new LocationManager(app);
        }
        return instance;
    }

    /**
     * Starts updates from the platform once, when the location permission is granted; a later
     * call after the permission has been granted starts them then. Also seeds getLocation with the
     * newest last known fix.
     */
    public synchronized void requestLocationUpdates() {
        if (requested || !hasPermission()) {
            return;
        }
        android.location.LocationManager platform = (android.location.LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (platform == null) {
            return;
        }
        List<String> available = platform.getAllProviders();
        for (String provider : PROVIDERS) {
            if (!available.contains(provider)) {
                continue;
            }
            // Each provider on its own: with only the coarse permission, GPS throws while the
            // network provider still works.
            try {
                Location last = platform.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                // No minimum time or distance: every fix that the provider reports is passed on.
                platform.requestLocationUpdates(provider, 0L, 0f, platformListener,
                        Looper.getMainLooper());
                requested = true;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no updates from " + provider, e);
            }
        }
    }

    public void addListener(OnLocationUpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnLocationUpdateListener listener) {
        listeners.remove(listener);
    }

    /** The latest fix, or null before any. */
    public Location getLocation() {
        return location;
    }

    private void onNewFix(Location fix) {
        if (fix == null) {
            return;
        }
        location = fix;
        for (OnLocationUpdateListener listener : listeners) {
            listener.onLocationUpdated(fix.getLatitude(), fix.getLongitude());
        }
    }

    private boolean hasPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid)
                == PackageManager.PERMISSION_GRANTED;
    }
}
