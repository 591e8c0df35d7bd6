package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
        assertEquals("Update available", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(alert)).getTitle().toString());
        assertTrue(APIManager.getInstance().isOnline());
        assertEquals("Any", APIManager.getInstance().getTaxiCategories(home).get(0).getCategory());
        assertTrue(APIManager.getInstance().getTaxiCategories(home).size() > 1);
        assertTrue(BookATaxiApplication.getsIntance().isAppInForeground());
    }
}
