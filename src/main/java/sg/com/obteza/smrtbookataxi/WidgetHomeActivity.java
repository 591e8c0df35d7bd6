/*
 * Drives the home screen from a few lifecycle hooks. On create it starts location updates, wires
 * the buttons and lists, and starts a background task that loads server data and a possible alert.
 * While resumed, a handler repeats the poll runnable, which archives expired bookings and asks the
 * server about the current ones. The result comes back through bookingsUpdated, which refreshes
 * both lists on the UI thread. onResume and onPause pair the receiver registration and the poll,
 * so each must keep undoing the other.
 */
package sg.com.obteza.smrtbookataxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import buuuk.ivan.location.LocationManager;

import java.util.ArrayList;

import sg.com.obteza.smrtbookataxi.model.AlertsModel;
import sg.com.obteza.smrtbookataxi.util.DeviceUtil;

/**
 * The home screen and the launcher: starts new bookings, lists the current and previous bookings,
 * polls the server for their status and books from the saved favourites.
 */
public class WidgetHomeActivity extends AppCompatActivity implements LocationManager.OnLocationUpdateListener {

    /**
     * Used both for new bookings and for opened ones, so any RESULT_OK return refreshes the lists
     * and checks the server.
     */
    private static final int RQ_NEW_BOOKING = 200;

    /**
     * Set from the location fixes; BookingActivity refuses current bookings while it is true.
     */
    public static boolean userOutsideSingapore = false;

    private final BookingManager bookingManager = BookingManager.getInstance();
    private final FavouriteManager favouriteManager = FavouriteManager.getInstance();
    /**
     * Built during construction on the main thread, so poll runs on the main looper.
     */
    private final Handler handler = new Handler();

    private BookingAdapter bookingAdapter;
    private PreviousBookingAdapter previousBookingAdapter;
    private ListView listCurrentBookings;
    private ListView listPreviousBookings;
    private LinearLayout favourites;
    private boolean previousExpanded;
    private LocationManager locationManager;
    private NotificationListener listener;

    /**
     * The update methods it calls post to the UI thread themselves, so it works whichever thread
     * checkBookings calls it from.
     */
    private final BookingManager.OnBookingStatusUpdateListener bookingsUpdated = new BookingManager.OnBookingStatusUpdateListener() {
        @Override
        public void onBookingStatusUpdated() {
            updateCurrentBookingsUI();
            updatePreviousBookingsUI();
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Runs before checkCurrentBookings, so the ids sent are read from the list after
            // archiving.
            bookingManager.archiveExpiredBooking();
            checkCurrentBookings();
            // Re-posting itself makes the poll repeat until onPause removes it; an interval of 30
            // gives a delay of 30000 ms, and the 1000L keeps the product a long.
            handler.postDelayed(this, APIManager.intervalInSeconds * 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirm and booking buttons call the API from their click handlers.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.widget_home_activity);

        locationManager = LocationManager.getInstance(this);
        locationManager.requestLocationUpdates();
        locationManager.addListener(this);
        // A fix held from before is applied at once, so userOutsideSingapore is set before the
        // first new update arrives.
        Location held = locationManager.getLocation();
        if (held != null) {
            onLocationUpdated(held.getLatitude(), held.getLongitude());
        }

        findViewById(R.id.btnNewBooking).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(WidgetHomeActivity.this, BookingActivity.class), RQ_NEW_BOOKING);
            }
        });
        findViewById(R.id.btnAddFavourite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(WidgetHomeActivity.this, AddFavouriteActivity.class));
            }
        });

        listCurrentBookings = (ListView) findViewById(R.id.listCurrentBookings);
        bookingAdapter = new BookingAdapter(this);
        listCurrentBookings.setAdapter(bookingAdapter);

        listPreviousBookings = (ListView) findViewById(R.id.listPreviousBookings);
        previousBookingAdapter = new PreviousBookingAdapter(this);
        listPreviousBookings.setAdapter(previousBookingAdapter);
        listPreviousBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBooking(id);
            }
        });
        findViewById(R.id.btnPreviousBookings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePreviousBookings();
            }
        });

        favourites = (LinearLayout) findViewById(R.id.favourites);

        // Its result reaches onPostExecute on the main thread, which shows the alert only if the
        // screen is not finishing.
        new StartupTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCurrentBookingsUI();
        updatePreviousBookingsUI();
        updateFavouritesUI();
        // Posted rather than run directly, so the first poll runs after onResume returns. onPause
        // removes every pending post of it, so a later resume starts a single new chain.
        handler.post(poll);

        // One receiver is kept across resumes; it listens for the "BROADCAST" action that
        // BookATaxiMessagingService sends, and only while the screen is resumed.
        if (listener == null) {
            listener = new NotificationListener();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST");
        registerReceiver(listener, filter);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        // Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(listener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the shared LocationManager's listeners so fixes stop reaching
        // a destroyed screen.
        locationManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return leaves the lists as they are until the next poll.
        if (requestCode == RQ_NEW_BOOKING && resultCode == RESULT_OK) {
            updateCurrentBookingsUI();
            updatePreviousBookingsUI();
            checkCurrentBookings();
        }
    }

    /**
     * Singapore lies within about 1.15 to 1.48 N and 103.6 to 104.1 E.
     */
    @Override
    public void onLocationUpdated(double lat, double lng) {
        // E.g. 1.30, 103.85 lies inside and gives false, while a latitude of 1.50 is above 1.48
        // and gives true. The field is static and keeps the last result until the next fix.
        userOutsideSingapore = lat < 1.15 || lat > 1.48 || lng < 103.6 || lng > 104.1;
    }

    private void checkCurrentBookings() {
        // With no current bookings the list is empty and is still passed on.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Booking booking : bookingManager.getCurrentBookings()) {
            ids.add(booking.getID());
        }
        bookingManager.checkBookings(ids, bookingsUpdated);
    }

    public void updateCurrentBookingsUI() {
        // Adapter and list changes must happen on the UI thread, and the status callback may come
        // from elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                bookingAdapter.update();
                bookingAdapter.notifyDataSetChanged();
                listCurrentBookings.invalidateViews();
            }
        });
    }

    public void updatePreviousBookingsUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                previousBookingAdapter.update();
                previousBookingAdapter.notifyDataSetChanged();
                listPreviousBookings.invalidateViews();
            }
        });
    }

    private void togglePreviousBookings() {
        // Starts from the list's present height, so a tap during a running animation continues
        // from where it is.
        int current = listPreviousBookings.getHeight();
        // The expanded height shows at most four rows. With 7 previous bookings and a row height
        // of 60 px the target is 240 px, and with none it is 0.
        int target = previousExpanded ? 0
                : getResources().getDimensionPixelSize(R.dimen.previousbookingitem_height) * Math.min(previousBookingAdapter.getCount(), 4);
        // Flipped before the animation is built, so the animation gets the state it moves to.
        previousExpanded = !previousExpanded;
        ViewExpandAnimation animation = new ViewExpandAnimation(listPreviousBookings, current, target, previousExpanded);
        animation.setDuration(300);
        listPreviousBookings.startAnimation(animation);
    }

    private void updateFavouritesUI() {
        favourites.removeAllViews();
        for (final Favourite favourite : favouriteManager.getFavourites()) {
            TextView item = new TextView(this);
            item.setText(favourite.title);
            // favourite.icon is used as an index, so it must be within the range of
            // iconDrawableArray.
            item.setCompoundDrawablesWithIntrinsicBounds(0, IconAdapter.iconDrawableArray[favourite.icon], 0, 0);
            // These values are raw pixels, not dp.
            item.setPadding(16, 8, 16, 8);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    bookFromFavourite(favourite);
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    promptDeleteFavourite(favourite);
                    return true;
                }
            });
            favourites.addView(item);
        }
    }

    private void bookFromFavourite(Favourite favourite) {
        // Milliseconds are divided down to whole seconds, so the favourite is booked for now.
        long now = System.currentTimeMillis() / 1000;
        Long id = bookingManager.createBooking(now, 0, favourite.address, favourite.name, favourite.phone,
                favourite.taxiTypeId, favourite.paymentTypeId, favourite.pickupAt, favourite.dest,
                favourite.taxiCount, favourite.latE6, favourite.lngE6, false);
        // A null id means no booking was made, and then nothing opens.
        if (id != null) {
            openBooking(id);
        }
    }

    private void openBooking(long id) {
        Intent intent = new Intent(this, BookingActivity.class);
        // BookingActivity reads the booking to show from "id"; the new-booking button sends no id.
        intent.putExtra("id", id);
        startActivityForResult(intent, RQ_NEW_BOOKING);
    }

    private void promptDeleteFavourite(final Favourite favourite) {
        new AlertDialog.Builder(this)
                .setTitle("Delete favourite")
                .setMessage("Delete '" + favourite.title + "'?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is rebuilt at once, so the deleted entry disappears without
                        // waiting for onResume.
                        favouriteManager.deleteFavourite(favourite.getID());
                        updateFavouritesUI();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void promptCancellationUnsuccessful() {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Cancellation unsuccessful")
                .setMessage("Your booking could not be cancelled. Please try again.")
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Loads the server status, taxi categories, payment types and alerts off the main thread. When
     * the server can't be reached, the cached or default lists stay.
     */
    private class StartupTask extends AsyncTask<Void, Void, AlertsModel> {
        @Override
        protected AlertsModel doInBackground(Void... params) {
            // Only the alert is returned; the first three calls are made for what they store in
            // APIManager.
            APIManager api = APIManager.getInstance();
            api.checkStatus();
            api.updateAndGetTaxiCategories(WidgetHomeActivity.this);
            api.updateAndGetPaymentTypes();
            return api.checkAlerts(DeviceUtil.getAppVersion(WidgetHomeActivity.this));
        }

        @Override
        protected void onPostExecute(AlertsModel alert) {
            // A null reply, a status of 0 or a finishing activity shows nothing.
            if (alert != null && alert.getStatus() > 0 && !isFinishing()) {
                new AlertDialog.Builder(WidgetHomeActivity.this)
                        .setTitle(alert.getTitle())
                        .setMessage(alert.getMessage())
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }
}
