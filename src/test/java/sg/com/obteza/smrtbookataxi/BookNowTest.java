/*
 * Exercises the Book flow three ways. First, a typed pickup with two matches is chosen from
 * AddressSelectDialog, confirmed, and listed at home with that address and a taxi number. Second,
 * it checks the voucher, destination and pickup refusals, then fills the pickup by
 * reverse-geocoding a location fix that also centres the map. Third, with a local server that
 * answers every path except /status with HTML, the destination lookup returns null and a
 * confirmation fails the same way on each retry.
 */
package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

public class BookNowTest extends BookingTestBase {

    @Test
    public void typedPickupWithSeveralMatchesIsChosenConfirmedAndListedAtHome() {
        WidgetHomeActivity home = startHomeWithContact().get();
        BookingActivity booking = newBooking(home);

        tapBook(booking, "orchard", "changi airport");
        waitUntil("the address choice", () -> ShadowDialog.getLatestDialog() instanceof AddressSelectDialog);
        // The address dialog's content view holds the ListView as its first child.
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getChildAt(0);
        assertEquals(2, choices.getAdapter().getCount());
        // The second row's text is read before the click so it can be matched against the home
        // screen row later.
        String chosen = ((TextView) choices.getAdapter().getView(1, null, choices)).getText().toString();
        choices.performItemClick(null, 1, choices.getAdapter().getItemId(1));
        idle();

        // Choosing an address goes straight on to the confirmation screen with no further input.
        ConfirmBookingActivity confirm = startNext(booking, ConfirmBookingActivity.class).get();
        confirm.findViewById(R.id.btnConfirm).performClick();
        waitUntil("the booking to be submitted", confirm::isFinishing);

        ListView current = home.findViewById(R.id.listCurrentBookings);
        // The home list stays empty until the results travel back through booking to home.
        assertEquals(0, current.getAdapter().getCount());
        returnResult(confirm, booking);
        returnResult(booking, home);
        assertEquals(1, current.getAdapter().getCount());
        Booking booked = BookingManager.getInstance().getCurrentBookings().get(0);
        assertFalse(booked.isAdvancedBooking());
        // Type 1 marks an immediate booking, where the later-booking test expects 2.
        assertEquals(1, server.bookingType(booked.bookingId));
        // the row the home screen lists, refreshed on the main thread after the status is saved
        waitUntil("the taxi number", () -> ((Booking) current.getAdapter().getItem(0)).status
                == BookingManager.JobStatus.Confirmed);
        // A null convertView makes the adapter build a fresh row from the refreshed booking.
        View row = current.getAdapter().getView(0, null, current);
        assertEquals(chosen, ((TextView) row.findViewById(R.id.bookingitem_address)).getText().toString());
        assertEquals("Taxi number: SHA1001A", ((TextView) row.findViewById(R.id.bookingitem_status)).getText().toString());
    }

    @Test
    public void voucherDestinationAndPickupRulesAndPickupFromTheMapCentre() {
        grantLocation();
        WidgetHomeActivity home = startHomeWithContact().get();
        BookingActivity booking = newBooking(home);
        TextView voucher = booking.findViewById(R.id.txtVoucherNumber);

        // Three rejected attempts: the first two show err_voucher_number_attempt and the third
        // shows the _max message. Each attempt clears the voucher field.
        for (int attempt = 1; attempt <= 3; attempt++) {
            voucher.setText("VC999999");
            tapBook(booking, "orchard", "changi airport");
            Dialog rejected = ShadowDialog.getLatestDialog();
            assertEquals("Invalid Voucher Number", text(rejected, android.R.id.title));
            assertEquals(booking.getString(attempt < 3 ? R.string.err_voucher_number_attempt
                    : R.string.err_voucher_number_attempt_max), text(rejected, android.R.id.message));
            assertEquals("", voucher.getText().toString());
            clickLatestDialogButton(android.R.id.button1);
        }

        // An unknown destination is refused before any activity starts.
        tapBook(booking, "orchard", "atlantis");
        assertEquals("Destination is not valid", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        clickLatestDialogButton(android.R.id.button1);
        assertNull(shadowOf(booking).peekNextStartedActivity());

        tapBook(booking, "atlantis", "changi airport");
        // The pickup check answers asynchronously, so the test waits for its alert.
        waitUntil("the invalid pickup prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(invalid).getMessage().toString().startsWith("Invalid pickup point"));
        invalid.dismiss();
        assertNull(shadowOf(booking).peekNextStartedActivity());

        Address postal = new Address(Locale.getDefault());
        postal.setPostalCode("560123");
        // The screen's private geocoder is read by reflection, and its shadow is made to answer
        // every lookup with a single address carrying postal code 560123.
        Geocoder geocoder = ReflectionHelpers.getField(booking, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(postal));
        // The fix both re-centres the map on its coordinates and reverse-geocodes into txtAddress.
        deliverFix(1.37001, 103.84502);
        TextView pickup = booking.findViewById(R.id.txtAddress);
        waitUntil("the reverse-geocoded pickup", () -> pickup.getText().toString().equals("560123"));
        LatLng centre = ((CustomMapView) booking.findViewById(R.id.map)).getCenter();
        assertEquals(1.37001, centre.latitude, 1e-6);
        assertEquals(103.84502, centre.longitude, 1e-6);

        // The geocoded pickup is kept; only the voucher and destination are typed.
        voucher.setText("VC100001");
        ((TextView) booking.findViewById(R.id.txtDest)).setText("changi airport");
        booking.findViewById(R.id.btnBook).performClick();
        waitUntil("the confirmation screen", () -> shadowOf(booking).peekNextStartedActivity() != null);
        // A postal-code pickup goes to confirmation without the address choice dialog, and the
        // accepted voucher is kept in APIManager.voucherNumber.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AddressSelectDialog));
        assertEquals("VC100001", APIManager.voucherNumber);
        ConfirmBookingActivity confirm = startNext(booking, ConfirmBookingActivity.class).get();
        // The confirmation screen shows the full address the postal code resolves to, not the bare
        // code.
        assertEquals("123 ANG MO KIO AVENUE 6 560123",
                ((TextView) confirm.findViewById(R.id.txtAddress)).getText().toString());
    }

    @Test
    public void aFailedSubmissionCanBeConfirmedAgainAndAPageThatIsNotJsonFailsTheDestinationCheck() throws IOException {
        // The booking is created directly in BookingManager and its id is passed as the "id"
        // extra, bypassing the booking screen.
        Long id = BookingManager.getInstance().createBooking(System.currentTimeMillis() / 1000, 10001,
                "NGEE ANN CITY 391 ORCHARD ROAD 238872", "Tan", PHONE, 1, 1, "Main lobby", "Changi Airport", 1,
                1302440, 103834420, false);
        ConfirmBookingActivity confirm = Robolectric.buildActivity(ConfirmBookingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfirmBookingActivity.class).putExtra("id", id))
                .setup().get();

        // the server is up, but answers everything but its status with an HTML page
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/status")
                    ? "{\"status\":1,\"refresh_interval\":10}" : "<html><body>Service unavailable</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // Points the http.proxyPort system property at the page, so requests made through the
        // configured proxy reach it.
        System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));

        assertNull(APIManager.getInstance().getDestination("changi airport"));
        AlertDialog earlier = null;
        // Each confirm press must raise a new "No taxi available" alert. Pressing its positive
        // button leaves the screen open, so the second attempt is still possible.
        for (int attempt = 1; attempt <= 2; attempt++) {
            confirm.findViewById(R.id.btnConfirm).performClick();
            waitForAsyncTasks();
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(earlier, failed);
            assertEquals("No taxi available", shadowOf(failed).getTitle().toString());
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            earlier = failed;
        }
        assertFalse(confirm.isFinishing());
        // stop(0) closes the server without waiting for open exchanges.
        page.stop(0);
    }
}
