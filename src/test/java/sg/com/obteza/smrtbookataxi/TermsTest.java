package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TermsTest extends AppTestBase {

    @Test
    public void termsAreAskedOnceBeforeTheFirstBooking() {
        WidgetHomeActivity home = startHome().get();
        home.findViewById(R.id.btnNewBooking).performClick();
        View book = startNext(home, BookingActivity.class).get().findViewById(R.id.btnBook);

        book.performClick();
        assertEquals("Terms and Conditions", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        assertFalse(clickLatestDialogButton(android.R.id.button2).isShowing());

        book.performClick();
        assertEquals("Terms and Conditions", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        clickLatestDialogButton(android.R.id.button1);

        book.performClick();
        assertEquals("Invalid Phone Number", text(ShadowDialog.getLatestDialog(), android.R.id.title));
        waitForAsyncTasks();
    }
}
