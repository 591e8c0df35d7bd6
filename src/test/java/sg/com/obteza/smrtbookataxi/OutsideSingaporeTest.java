/*
 * Checks the static WidgetHomeActivity.userOutsideSingapore flag, set from a location outside
 * Singapore. A live fix sets it while booking, so Book Now is refused with "Taxi booking not
 * allowed" while an advance booking still reaches confirmation. A last known fix sets it as soon
 * as the home screen starts.
 */
package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.LocationManager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OutsideSingaporeTest extends BookingTestBase {

    @Test
    public void fixInKualaLumpurRefusesBookNowButNotAdvanceBooking() {
        grantLocation();
        ActivityController<WidgetHomeActivity> home = startHomeWithContact();
        BookingActivity booking = newBooking(home.get());
        // the fix comes in while the booking screen is open and the home screen is paused
        home.pause();
        deliverFix(3.139, 101.687);
        assertTrue(WidgetHomeActivity.userOutsideSingapore);

        tapBook(booking, "560123", "changi airport");
        // Waiting for either outcome lets the next assertion tell a refusal from a started
        // confirmation.
        waitUntil("the refusal or confirmation", () -> shown("Taxi booking not allowed")
                || shadowOf(booking).peekNextStartedActivity() != null);
        assertNull(shadowOf(booking).peekNextStartedActivity());
        assertEquals("Taxi booking not allowed", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        clickLatestDialogButton(android.R.id.button1);

        Calendar later = Calendar.getInstance();
        // Two hours ahead passes both the half-hour and the date limits.
        later.add(Calendar.HOUR_OF_DAY, 2);
        Dialog selection = chooseLater(booking);
        pick(selection, later);
        selection.findViewById(android.R.id.button1).performClick();
        tapBook(booking, "560123", "changi airport");
        waitUntil("the confirmation screen", () -> shadowOf(booking).peekNextStartedActivity() != null);
        ConfirmBookingActivity confirm = startNext(booking, ConfirmBookingActivity.class).get();
        // The booking id travels in the "id" extra; 0 is only the fallback.
        long id = confirm.getIntent().getLongExtra("id", 0);
        assertTrue(BookingManager.getInstance().getBooking(id).isAdvancedBooking());
        assertEquals("changi airport", BookingManager.getInstance().getBooking(id).dest);
    }

    @Test
    public void lastKnownFixInJakartaSetsTheFlagWhenTheHomeScreenOpens() {
        grantLocation();
        // The last known fix is set before home starts, since the flag is expected as soon as
        // startHome returns.
        shadowOf(platformLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-6.2, 106.8));
        startHome();
        assertTrue(WidgetHomeActivity.userOutsideSingapore);
    }
}
