/*
 * Walks contact entry and PIN verification from the booking screen's txtUserInfo. A seven-digit
 * phone is saved but refused and gets no PIN, while a valid phone makes the server send one. A
 * wrong PIN leaves the VERIFIED_PHONE preference false; retrying through verify_pin with the sent
 * PIN sets it and registers a push token. Re-entering the verified contact opens no new alert and
 * sends no new PIN.
 */
package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;

public class ContactVerificationTest extends AppTestBase {

    private static final String PHONE = "91234567";

    @Test
    public void contactIsSavedAndPhoneVerifiedByPin() {
        WidgetHomeActivity home = startHome().get();
        home.findViewById(R.id.btnNewBooking).performClick();
        BookingActivity booking = startNext(home, BookingActivity.class).get();
        TextView userInfo = booking.findViewById(R.id.txtUserInfo);

        userInfo.performClick();
        // The name and phone are stored even though the phone is then refused.
        enterContact("Tan Ah Kow", "1234567");
        assertEquals("Tan Ah Kow", ConfigurationManager.getInstance().getName());
        assertEquals("1234567", ConfigurationManager.getInstance().getPhone());
        assertEquals("Invalid Phone Number", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        assertNull(server.lastPin("1234567"));

        // Dismissing the refusal reopens the contact dialog with the rejected number still filled
        // in.
        clickLatestDialogButton(android.R.id.button1);
        List<EditText> fields = viewsOf(ShadowDialog.getLatestDialog(), EditText.class);
        assertEquals("1234567", fields.get(1).getText().toString());
        enterContact("Tan Ah Kow", PHONE);
        assertEquals("Tan Ah Kow, " + PHONE, userInfo.getText().toString());
        String pin = server.lastPin(PHONE);
        assertNotNull(pin);

        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone Number Verification", shadowOf(sent).getTitle().toString());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "0000" fails verification and leaves the number unverified.
        AlertDialog result = enterPin("0000");
        assertEquals("Phone Number verification failed", shadowOf(result).getTitle().toString());
        SharedPreferences verified = booking.getSharedPreferences("VERIFIED_PHONE", Context.MODE_PRIVATE);
        assertFalse(verified.getBoolean(PHONE, false));

        // The negative button on the failure leads to a dialog whose verify_pin view starts a new
        // PIN entry.
        result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_pin).performClick();
        result = enterPin(pin);
        assertEquals("Phone Number verified successfully", shadowOf(result).getTitle().toString());
        assertTrue(verified.getBoolean(PHONE, false));
        // The push token is sent in the background, so the test waits until the server holds
        // exactly one.
        waitUntil("the push token", () -> server.tokens().size() == 1);

        userInfo.performClick();
        enterContact("Tan Ah Kow", PHONE);
        // The same alert is still the latest and the PIN is unchanged, so a verified number is not
        // verified again.
        assertSame(result, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(pin, server.lastPin(PHONE));
    }

    /**
     * Expects exactly two fields in the contact dialog, name first and then phone, and submits
     * with button1.
     */
    private static void enterContact(String name, String phone) {
        List<EditText> fields = viewsOf(ShadowDialog.getLatestDialog(), EditText.class);
        assertEquals(2, fields.size());
        fields.get(0).setText(name);
        fields.get(1).setText(phone);
        clickLatestDialogButton(android.R.id.button1);
    }

    /**
     * The PIN dialog's custom view is the EditText itself. The alert returned is the result shown
     * after the positive button.
     */
    private static AlertDialog enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter PIN", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

}
