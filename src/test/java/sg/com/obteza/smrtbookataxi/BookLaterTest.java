/*
 * Drives the booking screen's Later choice through the selection dialog's date and time pickers.
 * It first checks the refusals: too many days ahead, a next-year date that snaps back to the
 * current time, ten minutes ahead, and the last minute two days out. It then accepts a time two
 * hours ahead, which txtTime shows formatted. That booking is submitted through the confirmation
 * screen, and the test checks that the stored booking is advanced, that the server records type 2,
 * and that the confirmed pickup time is in seconds.
 */
package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BookLaterTest extends BookingTestBase {

    @Test
    public void laterBeyondTwoDaysOrUnderHalfAnHourIsRefusedAndTwoHoursAheadGoesOutAsAdvance() {
        WidgetHomeActivity home = startHomeWithContact().get();
        BookingActivity booking = newBooking(home);
        TextView txtTime = booking.findViewById(R.id.txtTime);
        Dialog selection = chooseLater(booking);

        Calendar tooFar = Calendar.getInstance();
        tooFar.add(Calendar.DATE, 3);
        // pick sets the date and then opens the time picker. The limit dialog raised by the date
        // therefore need not be the latest dialog, so shown() searches every shown dialog.
        pick(selection, tooFar);
        assertTrue(shown("Exceeded Booking Date Limit"));

        // a date in a later year goes back to today, year included, so the current time is too soon
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        pick(selection, nextYear);
        assertEquals("Time must be at least 30 minutes from now",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        pick(selection, soon);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // button1 confirms the selection dialog. assertNotSame proves that this click itself
        // raised the new refusal, rather than the earlier one from the pick.
        selection.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, refused);
        assertEquals("Time must be at least 30 minutes from now", shadowOf(refused).getMessage().toString());
        assertTrue(selection.isShowing());
        assertEquals("Now", txtTime.getText().toString());
        refused.dismiss();

        Calendar pastTheLimit = Calendar.getInstance();
        // Two days ahead at 23:59 passes the date picker but is refused on confirm, and txtTime
        // keeps "Now".
        pastTheLimit.add(Calendar.DATE, 2);
        pastTheLimit.set(Calendar.HOUR_OF_DAY, 23);
        pastTheLimit.set(Calendar.MINUTE, 59);
        pick(selection, pastTheLimit);
        selection.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("Exceeded Booking Date Limit", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        assertTrue(selection.isShowing());
        assertEquals("Now", txtTime.getText().toString());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        // The pickers set only hour and minute, so seconds and milliseconds are zeroed to make the
        // expected pickup seconds exact.
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        pick(selection, later);
        selection.findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(selection.isShowing());
        // The format follows the device's 24-hour setting, so the expected text is built with the
        // same pattern the screen would use.
        String pattern = DateFormat.is24HourFormat(booking) ? "HH:mm E dd MMM" : "hh:mm a E dd MMM";
        assertEquals(new SimpleDateFormat(pattern).format(later.getTime()), txtTime.getText().toString());

        tapBook(booking, "560123", "changi airport");
        waitUntil("the confirmation screen", () -> shadowOf(booking).peekNextStartedActivity() != null);
        // The activity is only recorded as started, so it is built here, and each finished result
        // is handed back in turn to booking and then to home.
        ConfirmBookingActivity confirm = startNext(booking, ConfirmBookingActivity.class).get();
        confirm.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the booking to be submitted", confirm::isFinishing);
        returnResult(confirm, booking);
        returnResult(booking, home);

        // Booking times are whole seconds: 7,200,000 ms becomes 7,200.
        long pickup = later.getTimeInMillis() / 1000;
        Booking booked = BookingManager.getInstance().getCurrentBookings().get(0);
        assertTrue(booked.isAdvancedBooking());
        assertEquals(pickup, booked.bookingTime);
        assertEquals(2, server.bookingType(booked.bookingId));
        // The status becomes Confirmed in the background, so pickupTime is read only after the
        // wait.
        waitUntil("the job's status", () -> BookingManager.getInstance().getBooking(booked.getID()).status
                == BookingManager.JobStatus.Confirmed);
        assertEquals(pickup, BookingManager.getInstance().getBooking(booked.getID()).pickupTime);
    }
}
