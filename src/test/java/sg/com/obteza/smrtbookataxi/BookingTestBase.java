package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;

/** The booking screen's common steps, for the book-now, book-later and outside-Singapore tests. */
abstract class BookingTestBase extends AppTestBase {

    static final String PHONE = "91234567";

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The home screen, with a saved and verified contact, once its start-up calls have returned. */
    static ActivityController<WidgetHomeActivity> startHomeWithContact() {
        ConfigurationManager.getInstance().setName("Tan Ah Kow");
        ConfigurationManager.getInstance().setPhone(PHONE);
        RuntimeEnvironment.getApplication().getSharedPreferences("VERIFIED_PHONE", Context.MODE_PRIVATE)
                .edit().putBoolean(PHONE, true).commit();
        ActivityController<WidgetHomeActivity> home = startHome();
        waitForAsyncTasks();
        return home;
    }

    /** btnNewBooking on the home screen; the terms are accepted through their dialog on the first Book. */
    static BookingActivity newBooking(WidgetHomeActivity home) {
        home.findViewById(R.id.btnNewBooking).performClick();
        BookingActivity booking = startNext(home, BookingActivity.class).get();
        idle();
        booking.findViewById(R.id.btnBook).performClick();
        assertEquals("Terms and Conditions", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        clickLatestDialogButton(android.R.id.button1);
        return booking;
    }

    static void tapBook(BookingActivity booking, String pickup, String destination) {
        ((TextView) booking.findViewById(R.id.txtAddress)).setText(pickup);
        ((TextView) booking.findViewById(R.id.txtDest)).setText(destination);
        booking.findViewById(R.id.btnBook).performClick();
        idle();
    }

    static void deliverFix(double lat, double lng) {
        shadowOf(platformLocationManager()).simulateLocation(fix(lat, lng));
        idle();
    }

    static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    static LocationManager platformLocationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** txtTime, then Later: the managed selection dialog with its time and date buttons. */
    static Dialog chooseLater(BookingActivity booking) {
        booking.findViewById(R.id.txtTime).performClick();
        assertEquals("Current/Advance booking?", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        clickLatestDialogButton(android.R.id.button3);
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the moment through the selection dialog's date and time buttons and their pickers. */
    static void pick(Dialog selection, Calendar at) {
        // the selection dialog's time and date buttons, the ones without an id
        List<Button> buttons = viewsOf(selection, Button.class);
        buttons.removeIf(button -> button.getId() != View.NO_ID);
        buttons.get(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        buttons.get(0).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    static boolean shown(String title) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> title.equals(text(d, android.R.id.title)));
    }
}
