package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import taxiapi.TaxiApiServer;

public class StartTest extends AppTestBase {

    @Override
    protected TaxiApiServer newServer() {
        return new TaxiApiServer("9.0.0");
    }

    @Test
    public void appStartsFromItsManifestAndHomeLoadsFromTheApi() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BookATaxiApplication);
        assertEquals(RuntimeEnvironment.getApplication(), BookATaxiApplication.getsIntance());
        WidgetHomeActivity home = startHome().get();
        assertNotNull(home.findViewById(R.id.listCurrentBookings));
        assertTrue(((ListView) home.findViewById(R.id.listCurrentBookings)).getAdapter() instanceof BookingAdapter);

        // The app's version 3.3.4 is older than the stand-in's 9.0.0: the alert shows.
        waitUntil("the update alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(alert).getTitle().toString());
        assertTrue(APIManager.getInstance().isOnline());
        assertEquals("Any", APIManager.getInstance().getTaxiCategories(home).get(0).getCategory());
        assertTrue(APIManager.getInstance().getTaxiCategories(home).size() > 1);
        assertTrue(BookATaxiApplication.getsIntance().isAppInForeground());
    }

    @Test
    public void homeOpensWithDefaultListsWhenTheServerIsUnreachable() throws Exception {
        server.stop();
        WidgetHomeActivity home = startHome().get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(APIManager.getInstance().isOnline());
        assertEquals(1, APIManager.getInstance().getTaxiCategories(home).size());
        assertEquals("Any", APIManager.getInstance().getTaxiCategories(home).get(0).getCategory());
        assertEquals("Cash", APIManager.getInstance().getPaymentTypes().get(0).getType());
        assertEquals(0, ((ListView) home.findViewById(R.id.listCurrentBookings)).getCount());
    }
}
