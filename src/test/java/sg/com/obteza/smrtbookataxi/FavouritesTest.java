/*
 * Covers a favourite's life from the home screen. AddFavouriteActivity refuses to save without a
 * name, then saves with the office icon. Home lists it as a text item with that icon on top. A
 * click opens BookingActivity prefilled from the favourite and the saved configuration, and a long
 * click with confirmation deletes it from both the strip and FavouriteManager.
 */
package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;

public class FavouritesTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void favouriteIsSavedListedWithItsIconBookedFromAndDeleted() {
        // These settings are saved before home starts so that the booking screen later shows "Tan,
        // 91234567" and a taxi count of 2.
        ConfigurationManager.getInstance().setName("Tan");
        ConfigurationManager.getInstance().setPhone("91234567");
        ConfigurationManager.getInstance().setTaxiCategoryId(2);
        ConfigurationManager.getInstance().setTaxiCount(2);
        ActivityController<WidgetHomeActivity> homeController = startHome();
        WidgetHomeActivity home = homeController.get();
        LinearLayout favourites = home.findViewById(R.id.favourites);
        assertEquals(0, favourites.getChildCount());

        home.findViewById(R.id.btnAddFavourite).performClick();
        // Home is paused while the add screen is on top; the favourites strip is only checked
        // again after resume.
        homeController.pause();
        AddFavouriteActivity add = startNext(home, AddFavouriteActivity.class).get();
        type(add, R.id.txtAddress, "391 Orchard Road");
        type(add, R.id.txtPickupAt, "Main lobby");
        type(add, R.id.txtDest, "Changi Airport");
        ((RadioGroup) add.findViewById(R.id.icons)).check(R.id.icon_bookmark_office);

        // With no name the save is refused by a dialog, the screen stays open and nothing is
        // stored; button2 closes the refusal.
        add.findViewById(R.id.btnAddToFavourite).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull(refused);
        assertEquals("Please enter a bookmark name", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertFalse(add.isFinishing());
        assertTrue(FavouriteManager.getInstance().getFavourites().isEmpty());
        clickLatestDialogButton(android.R.id.button2);

        type(add, R.id.txtName, "Office");
        add.findViewById(R.id.btnAddToFavourite).performClick();
        assertTrue(add.isFinishing());

        homeController.resume();
        assertEquals(1, favourites.getChildCount());
        TextView item = (TextView) favourites.getChildAt(0);
        assertEquals("Office", item.getText().toString());
        // The office radio button maps to iconDrawableArray[1], shown as the top compound drawable
        // (index 1). Constant states are compared because the two drawables are distinct
        // instances.
        assertEquals(home.getDrawable(IconAdapter.iconDrawableArray[1]).getConstantState(),
                item.getCompoundDrawables()[1].getConstantState());

        item.performClick();
        ActivityController<BookingActivity> bookingController = startNext(home, BookingActivity.class);
        BookingActivity booking = bookingController.get();
        assertEquals("391 Orchard Road", text(booking, R.id.txtAddress));
        assertEquals("Main lobby", text(booking, R.id.txtPickupAt));
        assertEquals("Changi Airport", text(booking, R.id.txtDest));
        assertEquals("Tan, 91234567", text(booking, R.id.txtUserInfo));
        assertEquals("2", text(booking, R.id.txtTaxiCount));

        booking.findViewById(R.id.txtUserInfo).performClick();
        // The contact dialog opens already filled with the saved name.
        assertEquals("Tan", viewsOf(ShadowDialog.getLatestDialog(), EditText.class).get(0).getText().toString());

        // performLongClick returns true only when a long-click listener handled it.
        assertTrue(item.performLongClick());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete favourite", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the deletion reach the favourites strip before the counts
        // are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, favourites.getChildCount());
        assertTrue(FavouriteManager.getInstance().getFavourites().isEmpty());
    }
}
