package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static sg.com.obteza.smrtbookataxi.TrackBookingsTest.nextPoll;
import static sg.com.obteza.smrtbookataxi.TrackBookingsTest.submitBooking;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class PreviousBookingsTest extends AppTestBase {

    @Test
    public void finishedBookingMovesToPreviousAndOpensAgainToBookAnew() throws Exception {
        Long id = submitBooking(1, false);
        WidgetHomeActivity home = startHome().get();
        ListView current = home.findViewById(R.id.listCurrentBookings);
        ListView previous = home.findViewById(R.id.listPreviousBookings);
        // The list adapters are filled by background tasks, so counts are read only after those
        // tasks have run.
        waitForAsyncTasks();
        assertEquals(1, current.getAdapter().getCount());
        assertEquals(0, previous.getAdapter().getCount());

        // One status poll; afterwards the booking is expected only in the previous list, with the
        // plate shown in its status field.
        nextPoll();
        assertEquals(0, current.getAdapter().getCount());
        ListAdapter adapter = previous.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals(id.longValue(), adapter.getItemId(0));
        View item = adapter.getView(0, null, previous);
        assertEquals("NGEE ANN CITY 391 ORCHARD ROAD 238872",
                ((TextView) item.findViewById(R.id.previousbookingitem_address)).getText().toString());
        assertEquals(TrackBookingsTest.PLATE, ((TextView) item.findViewById(R.id.previousbookingitem_status)).getText().toString());

        // Tapping the item should start BookingActivity with the booking's id as the "id" extra
        // and its pickup, destination and contact filled in.
        previous.performItemClick(item, 0, adapter.getItemId(0));
        BookingActivity booking = startNext(home, BookingActivity.class).get();
        assertEquals(id.longValue(), booking.getIntent().getLongExtra("id", -1));
        assertFalse(booking.isFinishing());
        assertEquals("NGEE ANN CITY 391 ORCHARD ROAD 238872", text(booking, R.id.txtAddress));
        assertEquals("Main lobby", text(booking, R.id.txtPickupAt));
        assertEquals("Changi Airport", text(booking, R.id.txtDest));
        assertEquals("Tan, 91234567", text(booking, R.id.txtUserInfo));
    }

    @Test
    public void onlyTheLatestTwentyShowLatestBookingTimeFirst() throws Exception {
        BookingManager bookings = BookingManager.getInstance();
        // Epoch seconds thirty days back, so all 21 times lie in the past.
        long base = System.currentTimeMillis() / 1000 - 30 * 86400;
        for (int i = 0; i < 21; i++) {
            // 8 and 21 share no factor, so i*8 % 21 takes each of 0..20 once, in scrambled order
            // (i=1 gives 8, i=3 gives 3); the times are base plus 0 to 20 hours, no two equal.
            long time = base + (i * 8 % 21) * 3600L;
            Booking b = bookings.getBooking(bookings.createBooking(time, 10001, "Booking at " + time, "Tan", "91234567",
                    1, 1, "", "", 1, 0, 0, false));
            b.status = BookingManager.JobStatus.Completed;
            b.archived = 1;
            b.save();
        }
        ListView previous = startHome().get().findViewById(R.id.listPreviousBookings);
        ListAdapter adapter = previous.getAdapter();
        // 21 archived bookings but 20 shown: expected times run from base+20h down to base+1h, so
        // the oldest, at base, is the one left out.
        assertEquals(20, adapter.getCount());
        for (int i = 0; i < 20; i++) {
            assertEquals(base + (20 - i) * 3600L, ((Booking) adapter.getItem(i)).bookingTime);
        }
    }
}
