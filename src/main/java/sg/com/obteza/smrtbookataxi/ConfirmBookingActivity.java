/*
 * Shows the details of one stored booking with a pin on a map and submits it when the user
 * confirms. onCreate looks the booking up in BookingManager by the "id" extra, formats its time
 * for the device's 12- or 24-hour setting and wires the cancel and confirm buttons. Confirm checks
 * connectivity, blocks repeat taps with btnClicked, and refuses an advance booking whose pickup is
 * under 30 minutes away. Otherwise it starts SubmitBookingTask, which shows progress dialog 0,
 * submits off the UI thread, then either finishes with RESULT_OK or shows a "No taxi available"
 * alert. The pin is placed when CustomMapView reports the map through onMapConnected.
 */
package sg.com.obteza.smrtbookataxi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buuuk.ivan.util.DateTimeUtil;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sg.com.obteza.smrtbookataxi.util.Util;

public class ConfirmBookingActivity extends AppCompatActivity implements BookingManager.OnBookingStatusUpdateListener, OnGoogleMapListener {

    /**
     * Created along with the activity, so the runnables posted to it run on the UI thread; used to
     * show the alert dialogs.
     */
    private final Handler handler = new Handler();

    private Booking booking;

    /**
     * Coordinates in microdegrees (degrees times 1,000,000), copied from the booking and divided
     * by 1E6 when the pin and camera are placed.
     */
    private Integer latE6;
    private Integer lngE6;
    private String address;
    private String pickupAt;
    private String name;
    private String dest;
    private String userInfo;
    private String time;
    private CustomMapView mapView;
    private NotificationListener listener;
    /**
     * Stops a second submission while one is pending; it is set when a confirm tap is accepted and
     * cleared on each path that lets the user retry: no connection, pickup too near, failed
     * submission, and every onResume.
     */
    private boolean btnClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_booking_activity);

        btnClicked = false;

        Bundle extras = getIntent().getExtras();

        if (extras == null)
            finish();

        // getLong yields 0 when the extra is absent, so the lookup then uses id 0.
        long id = extras.getLong("id");
        booking = BookingManager.getInstance().getBooking(id);
        address = booking.address;
        pickupAt = booking.pickupAt;
        dest = booking.dest;
        name = booking.name;
        userInfo = booking.phone;
        latE6 = booking.latE6;
        lngE6 = booking.lngE6;
        Log.d("booking type", "" + booking.advancedBooking);

        // Chooses the pattern from the device setting, so the same time shows as e.g. 14:05 or
        // 02:05 PM, followed by the weekday, day and month.
        boolean is24Hour = DateFormat.is24HourFormat(this);
        SimpleDateFormat format;
        if (is24Hour)
            format = new SimpleDateFormat("HH:mm E dd MMM");
        else
            format = new SimpleDateFormat("hh:mm a E dd MMM");

        // bookingTime is treated as a Unix timestamp and turned into a Date before formatting.
        Date date = DateTimeUtil.dateFromUnixTimestamp(booking.bookingTime);
        time = format.format(date);

        ((TextView) findViewById(R.id.txtAddress)).setText(address);
        ((TextView) findViewById(R.id.txtPickupAt)).setText(pickupAt);
        ((TextView) findViewById(R.id.txtDest)).setText(dest);
        ((TextView) findViewById(R.id.txtUserInfo)).setText(userInfo);
        ((TextView) findViewById(R.id.txtTime)).setText(time);

        // MapView needs onCreate forwarded before use; the listener is set so that onMapReady in
        // CustomMapView calls back onMapConnected here.
        mapView = (CustomMapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.setGoogleMapListener(this);

        ((RelativeLayout) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {

            // Finishes without setting a result, so the launching activity gets the default
            // RESULT_CANCELED.
            public void onClick(View view) {
                finish();
            }
        });

        ((RelativeLayout) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Checked before the btnClicked guard; showNoInternetConnection clears the flag,
                // so a later tap is accepted.
                if (!APIManager.getInstance().checkStatus()) {
                    showNoInternetConnection();
                    return;
                }
                if (!btnClicked) {
                    btnClicked = true;
                    // An advancedBooking value of 1 marks an advance booking, which needs at least
                    // 30 minutes' notice: at 10:00, a pickup at 10:20 is before 10:30 and prompts
                    // a rebook, while 10:45 is submitted.
                    if (booking.advancedBooking == 1) {
                        Date bookingTime = DateTimeUtil.dateFromUnixTimestamp(booking.bookingTime);
                        Date currTime = Calendar.getInstance().getTime();
                        if (bookingTime.before(addMinutesToDate(30, currTime))) {
                            promptUserRebook();
                            return;
                        }
                    }

                    // Runs the submission on an AsyncTask; the booking's ID is the single
                    // parameter doInBackground expects.
                    new SubmitBookingTask().execute(booking.getID());
                }
            }

        });
    }

    /**
     * Adds minutes as milliseconds: 30 minutes becomes 30 × 60000 = 1,800,000 ms. The constant is
     * a long, so the product is computed in long arithmetic and large counts do not overflow int.
     */
    private Date addMinutesToDate(int minutes, Date beforeTime){
        final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

        long curTimeInMs = beforeTime.getTime();
        Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }

    /**
     * Clears btnClicked first, then posts the alert to the handler so it is shown on a later pass
     * of the UI thread. The Exit button has an empty listener, so pressing it only closes the
     * dialog.
     */
    private void showNoInternetConnection(){
        btnClicked = false;
        handler.post(new Runnable() {
            final String msg = "No internet connection detected, please try again later.";
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmBookingActivity.this);
                builder.setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same pattern as showNoInternetConnection, with the 30-minute message; clearing the flag lets
     * the user tap confirm again.
     */
    private void promptUserRebook(){
        btnClicked = false;
        handler.post(new Runnable() {
            final String msg = "Current time is less than 30 minutes away from pickup time. Please re-book.";
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmBookingActivity.this);
                builder.setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Before the first onMapReady getGoogleMap() is null and this is skipped; initMapView then
        // turns on the location layer once the map arrives.
        if (mapView.getGoogleMap() != null && Util.hasLocationPermission(this)) {
            mapView.getGoogleMap().setMyLocationEnabled(true);
        }

        // Leaving and returning to the screen re-enables confirm, including while a submission
        // started earlier is still pending.
        btnClicked = false;
        if (listener == null)
            listener = new NotificationListener();

        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST");
        // Registered on every resume and unregistered in onPause, so the "BROADCAST" alerts are
        // shown only while this screen is in the foreground.
        registerReceiver(listener, filter);
    }

    @Override
    public void onStart() {
        super.onStart();

        mapView.onStart();

        // Analytics sessions are opened in onStart and closed in onStop, matching the visible
        // lifetime.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {

        mapView.onStop();

        FlurryAgent.onEndSession(this);

        super.onStop();
    }

    @Override
    public void onPause() {
        mapView.onPause();

        // listener is non-null after the first onResume, so this unregisters the receiver that the
        // matching onResume registered.
        if (listener != null) {
            unregisterReceiver(listener);
        }

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        mapView.onDestroy();
    }

    /**
     * Ignores dialogId and always returns the "Submitting.." progress dialog; only id 0 is used.
     * Because it cannot be cancelled, Back cannot dismiss it during a submission.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = CustomProgressDialog.create(ConfirmBookingActivity.this, "Submitting..");
        dialog.setCancelable(false);

        return dialog;
    }


    /**
     * Takes the booking ID and returns that ID on success, or null when the submission is not
     * accepted.
     */
    private class SubmitBookingTask extends AsyncTask<Long, Long, Long> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            runOnUiThread(new Runnable() {

                public void run() {
                    // Shows managed dialog 0, which onCreateDialog builds as the progress dialog;
                    // onPostExecute dismisses the same id.
                    showDialog(0);
                }

            });

        }

        @Override
        protected Long doInBackground(Long... params) {
            // Returns null unless exactly one ID was passed and submitBooking reports success, so
            // every failure is handled as "no taxi" in onPostExecute.
            if (params.length == 1) {
                Long bookingID = params[0];
                boolean result = BookingManager.getInstance().submitBooking(bookingID, ConfirmBookingActivity.this);
                if (result)
                    return bookingID;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long result) {

            super.onPostExecute(result);

            dismissDialog(0);

            // A null result means nothing was booked; the flag is cleared so the user can retry,
            // and any exception while building or showing the alert is caught and ignored.
            if(result == null){
                btnClicked = false;

                try{
                    // there are no taxi available
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmBookingActivity.this);
                    builder.setMessage("Please try again later.")
                            .setTitle("No taxi available")
                            .setCancelable(true)
                            .setPositiveButton("Exit", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ex){

                }

            } else{
                // successfully booked
                Log.i("TEST", "TEST: Booking made! bookingID = " + result);

                // RESULT_OK tells the launching activity that the booking went through before this
                // screen closes.
                setResult(RESULT_OK);
                finish();
            }

        }

    }

    @Override
    public void onMapConnected(GoogleMap googleMap) {
        initMapView(googleMap);
    }

    /**
     * Runs once the map is ready: it shows the location layer if permission is held, hides the
     * zoom buttons, drops a red pin at the booking's coordinates and animates the camera to zoom
     * 17. With latE6 = 1300000 the pin and camera use latitude 1.3.
     */
    @SuppressLint("MissingPermission")
    private void initMapView(GoogleMap googleMap) {
        if (googleMap != null && googleMap.getUiSettings() != null) {
            if (Util.hasLocationPermission(this)) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(false);

            // The method for showing pin in the map view.
            LocationItemizedOverlay locationItemizedOverlay = new LocationItemizedOverlay();
            MarkerOptions options = locationItemizedOverlay.addItem("myPoint1", "myPoint1", latE6, lngE6, R.drawable.map_pin_red);
            googleMap.addMarker(options);
            LatLng curLatLng = new LatLng(latE6 / 1E6, lngE6 / 1E6);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curLatLng, 17.0f));
        }
    }

    /**
     * Required by the listener interfaces; this screen ignores booking status updates and camera
     * selection events.
     */
    @Override
    public void onBookingStatusUpdated() {}

    @Override
    public void onLocationSelected(Double latitude, Double longitude) {}

    @Override
    public void onLocationSelecting() {}


}
