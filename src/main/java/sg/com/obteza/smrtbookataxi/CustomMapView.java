/*
 * A MapView that requests its GoogleMap while it is being built and stores it when it is ready. It
 * subscribes to the start and end of camera moves and forwards them to one OnGoogleMapListener:
 * onLocationSelecting when a move starts, onLocationSelected with the visible region's centre when
 * the camera stops, and onMapConnected once the map is ready. When its first styled attribute is
 * true, drawing is clipped to a rounded rectangle and a locate icon is drawn over the centre.
 * Activities must forward lifecycle calls to it, as MapView requires.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CustomMapView extends MapView implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {
	
	private ProgressBar progressBar = null;
    /**
     * Read from index 0 of the CustomMapView styleable, defaulting to false when the attribute is
     * not set.
     */
    private boolean crosshairEnabled;

    private OnGoogleMapListener onGoogleMapListener;
    /**
     * Null until onMapReady, so getGoogleMap and getCenter return null before the map is ready.
     */
    private GoogleMap googleMap;

	public void setGoogleMapListener(OnGoogleMapListener onGoogleMapListener) {
		this.onGoogleMapListener = onGoogleMapListener;
	}

	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	public CustomMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);

        // The TypedArray is recycled right after the flag is read, as the platform requires.
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CustomMapView);
        crosshairEnabled = styled.getBoolean(0, false);
        styled.recycle();

		getMapAsync(this);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CustomMapView);
        crosshairEnabled = styled.getBoolean(0, false);
        styled.recycle();

		getMapAsync(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if(crosshairEnabled) {
            // Clipping
            Path clipPath = new Path();
            // Rounds the clipped corners with a 50-pixel radius before the map children are drawn.
            final float radius = 50;
            int w = this.getRight() - this.getLeft();
            int h = this.getBottom() - this.getTop();
            clipPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        // The map is drawn between the clip and the icon, so the icon sits on top of the map
        // tiles.
        super.dispatchDraw(canvas);

        if(crosshairEnabled) {
            Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_locate);

            // Integer division runs before the conversion to float: a 401-pixel-high view with a
            // 40-pixel icon gives (401 - 40) / 2 = 180, not 180.5.
            float centerY = (getBottom() - getTop() - bMap.getHeight()) / 2;
            float centerX = (getRight() - getLeft() - bMap.getWidth()) / 2;

            canvas.drawBitmap(bMap, centerX, centerY, null);
        }
    }

	@Override
	public void onCameraIdle() {
		if (onGoogleMapListener != null) {
			if (googleMap != null) {
				// Uses the centre of the visible bounds, whereas getCenter returns the camera
				// target.
				LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng center = bounds.getCenter();
				onGoogleMapListener.onLocationSelected(center.latitude, center.longitude);
			}
		}
	}

	@Override
	public void onCameraMoveStarted(int i) {
		if (onGoogleMapListener != null) {
			onGoogleMapListener.onLocationSelecting();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is stored before the listener is told, so getGoogleMap already returns it inside
		// onMapConnected.
		this.googleMap = googleMap;
		googleMap.setOnCameraMoveStartedListener(this);
		googleMap.setOnCameraIdleListener(this);
		if (onGoogleMapListener != null) {
			onGoogleMapListener.onMapConnected(googleMap);
		}
	}

	public LatLng getCenter() {
		if (googleMap != null) {
			LatLng center = googleMap.getCameraPosition().target;
			return center;
		}
		return null;
	}
}
