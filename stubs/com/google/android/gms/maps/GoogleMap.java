/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack. Only the members that the app calls are here.
 * The map keeps a camera (target and zoom) and the settings it is given. animateCamera moves the
 * camera at once, tells the move-started listener at once and posts the idle listener to the
 * main looper, so a screen clears its address and then fills it again from the new centre.
 * The visible region is worked out around the target from the zoom and the view's size.
 */
package com.google.android.gms.maps;

import android.os.Handler;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    // The reason the real SDK gives for a move that the app asked for.
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    // Used while the view has not been laid out yet.
    private static final float DEFAULT_WIDTH_DP = 360f;
    private static final float DEFAULT_HEIGHT_DP = 640f;

    private final MapView view;
    private final Handler handler;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(MapView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        // A move that starts before the last one went idle replaces it: one idle call.
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        float widthDp = view.getWidth() > 0 ? view.getWidth() / density : DEFAULT_WIDTH_DP;
        float heightDp = view.getHeight() > 0 ? view.getHeight() / density : DEFAULT_HEIGHT_DP;

        // The whole world is 256 dp wide at zoom 0 and twice as wide at each level above.
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2.0, zoom));
        double halfLng = Math.min(179.999, widthDp / 2.0 * degreesPerDp);
        double halfLat = heightDp / 2.0 * degreesPerDp * Math.cos(Math.toRadians(target.latitude));

        LatLng southwest = new LatLng(target.latitude - halfLat, target.longitude - halfLng);
        LatLng northeast = new LatLng(target.latitude + halfLat, target.longitude + halfLng);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }
}
