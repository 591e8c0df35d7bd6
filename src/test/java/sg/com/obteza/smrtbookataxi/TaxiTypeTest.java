package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;

public class TaxiTypeTest extends AppTestBase {

    private static final List<String> LABELS = Arrays.asList(
            "Any", "Limousine", "Mercedes (4-seater)", "MPV (7-seater)", "Standard (4-seater)");

    @Before
    public void selectLikeAndroid() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void selectAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void categoriesAreLabelledSortedCachedAndChosenWithACount() throws Exception {
        WidgetHomeActivity home = startHome().get();
        waitForAsyncTasks();

        BookingActivity booking = newBooking(home);
        TextView taxi = booking.findViewById(R.id.txtTaxi);
        TextView count = booking.findViewById(R.id.txtTaxiCount);
        assertEquals("Any", taxi.getText().toString());
        assertEquals("1", count.getText().toString());

        taxi.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Spinner> spinners = viewsOf(ShadowDialog.getLatestDialog(), Spinner.class);
        assertEquals(LABELS, labels(spinners.get(0).getAdapter()));
        assertEquals(Arrays.asList("1", "2", "3"), labels(spinners.get(1).getAdapter()));
        spinners.get(0).setSelection(2);
        spinners.get(1).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        clickLatestDialogButton(android.R.id.button1);
        assertEquals(6, ConfigurationManager.getInstance().getTaxiCategoryId());
        assertEquals(3, ConfigurationManager.getInstance().getTaxiCount());
        assertEquals("Mercedes (4-seater)", taxi.getText().toString());
        assertEquals("3", count.getText().toString());

        server.stop();
        Field list = APIManager.class.getDeclaredField("taxiCategoryList");
        list.setAccessible(true);
        list.set(APIManager.getInstance(), null);
        home = startHome().get();
        waitForAsyncTasks();
        newBooking(home).findViewById(R.id.txtTaxi).performClick();
        spinners = viewsOf(ShadowDialog.getLatestDialog(), Spinner.class);
        assertEquals(LABELS, labels(spinners.get(0).getAdapter()));
    }

    private static BookingActivity newBooking(WidgetHomeActivity home) {
        home.findViewById(R.id.btnNewBooking).performClick();
        return startNext(home, BookingActivity.class).get();
    }

    private static List<String> labels(Adapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            labels.add(item instanceof TaxiCategory ? ((TaxiCategory) item).getCategory() : item.toString());
        }
        return labels;
    }
}
