package sg.com.obteza.smrtbookataxi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import taxiapi.TaxiApiServer;

public class TrackBookingsTest extends AppTestBase {

    static final String PLATE = "SHA1001A";

    @Override
    protected TaxiApiServer newServer() {
        return new TaxiApiServer("3.3.4", PLATE);
    }

    static Long submitBooking(int taxis, boolean advanced) {
        long pickup = System.currentTimeMillis() / 1000 + (advanced ? 3600 : 0);
        Long id = BookingManager.getInstance().createBooking(pickup, 10001, "NGEE ANN CITY 391 ORCHARD ROAD 238872",
                "Tan", "91234567", 1, 1, "Main lobby", "Changi Airport", taxis, 1302440, 103834420, advanced);
        assertTrue(BookingManager.getInstance().submitBooking(id, null));
        return id;
    }

    static void nextPoll() throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(APIManager.intervalInSeconds));
        waitForAsyncTasks();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String status(View row) {
        TextView status = row.findViewById(R.id.bookingitem_status);
        return status == null ? null : status.getText().toString();
    }

    /** Clicks a row's button and waits for the worker thread it starts. */
    static void tap(View row, int button) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        row.findViewById(button).performClick();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(30000);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static boolean canceledLayout(View row) {
        return row.findViewById(R.id.cancel_button) == null && row.findViewById(R.id.rebook_button) == null
                && status(row) == null;
    }

    @Test
    public void pollConfirmsWithTaxiNumberAddsRowForSecondTaxiAndArchivesExpiredUnconfirmed() throws Exception {
        Long id = submitBooking(2, true);
        WidgetHomeActivity home = startHome().get();
        ListView current = home.findViewById(R.id.listCurrentBookings);
        ListView previous = home.findViewById(R.id.listPreviousBookings);
        assertEquals(1, current.getAdapter().getCount());
        assertNull(status(row(current, 0)));

        waitForAsyncTasks();
        assertEquals(2, current.getAdapter().getCount());
        assertEquals("Taxi number: " + PLATE, status(row(current, 1)));
        assertNotNull(row(current, 0).findViewById(R.id.rebook_button));

        long pickup = BookingManager.getInstance().getBooking(id).pickupTime;
        for (Booking b : BookingManager.getInstance().getCurrentBookings()) {
            assertEquals(pickup, b.pickupTime);
            b.createdTime -= 4 * 60;
            b.save();
        }
        nextPoll();
        assertEquals(1, current.getAdapter().getCount());
        assertEquals(id.longValue(), current.getAdapter().getItemId(0));
        assertEquals("Taxi number: " + PLATE, status(row(current, 0)));
        assertEquals(1, previous.getAdapter().getCount());
        assertEquals(BookingManager.JobStatus.NoTaxiAvailable, ((Booking) previous.getAdapter().getItem(0)).status);
    }

    @Test
    public void failedCancelIsPromptedAndACancelTheServerTakesShowsCanceled() throws Exception {
        submitBooking(1, true);
        WidgetHomeActivity home = startHome().get();
        ListView current = home.findViewById(R.id.listCurrentBookings);
        waitForAsyncTasks();
        assertEquals("Taxi number: " + PLATE, status(row(current, 0)));

        int port = server.getPort();
        server.stop();
        tap(row(current, 0), R.id.cancel_button);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("Cancellation unsuccessful", shadowOf(prompt).getTitle().toString());
        prompt.dismiss();

        server.start(port);
        nextPoll();
        assertEquals("Taxi number: " + PLATE, status(row(current, 0)));

        tap(row(current, 0), R.id.cancel_button);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        nextPoll();
        assertEquals(BookingManager.JobStatus.Cancelled, ((Booking) current.getAdapter().getItem(0)).status);
        assertTrue(canceledLayout(row(current, 0)));
    }

    @Test
    public void rebookRedispatchesAFailedJobOnceATaxiIsFree() throws Exception {
        submitBooking(2, true);
        WidgetHomeActivity home = startHome().get();
        ListView current = home.findViewById(R.id.listCurrentBookings);
        waitForAsyncTasks();
        assertEquals("Taxi number: " + PLATE, status(row(current, 1)));
        assertNotNull(row(current, 0).findViewById(R.id.rebook_button));

        tap(row(current, 1), R.id.cancel_button);
        tap(row(current, 0), R.id.rebook_button);
        nextPoll();
        assertEquals("Taxi number: " + PLATE, status(row(current, 0)));
    }
}
