/*
 * Supplies the nine bookmark icons as image views for an adapter view. One position indexes three
 * parallel arrays: names, the icons that getView shows, and the public small-button drawables used
 * by other code. getCount uses the length of the name array and getView indexes the icon array, so
 * the three arrays must keep the same length and order.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconAdapter extends BaseAdapter {
    /**
     * Here only its length is used, and it sets the item count.
     */
    private static final String[] iconNameArray =
    {
            "Home",
            "Office",
            "School",
            "Fav",
            "Supermarket",
            "Shop",
            "Bar",
            "Factory",
            "Library"
    };
    private static final int[] iconResArray =
            {
                    R.drawable.bookmark_home_icon,
                    R.drawable.bookmark_office_icon,
                    R.drawable.bookmark_school_icon,
                    R.drawable.bookmark_fav_icon,
                    R.drawable.bookmark_supermarket_icon,
                    R.drawable.bookmark_shop_icon,
                    R.drawable.bookmark_bar_icon,
                    R.drawable.bookmark_factory_icon,
                    R.drawable.bookmark_library_icon
            };

    /**
     * Public so that other code can find the button drawable for the same position as the icon
     * shown here.
     */
    public static final int[] iconDrawableArray =
            {
                    R.drawable.smallbutton_bookmark_home,
                    R.drawable.smallbutton_bookmark_office,
                    R.drawable.smallbutton_bookmark_school,
                    R.drawable.smallbutton_bookmark_fav,
                    R.drawable.smallbutton_bookmark_supermarket,
                    R.drawable.smallbutton_bookmark_shop,
                    R.drawable.smallbutton_bookmark_bar,
                    R.drawable.smallbutton_bookmark_factory,
                    R.drawable.smallbutton_bookmark_library
            };

    private Context context;

    public IconAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return iconNameArray.length;
    }

    public Object getItem(int position) {
        // The item is the position itself, boxed as an Integer; getItemId returns 0 for every
        // position.
        return position;
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ImageView is made on every call, and convertView is not reused.
        ImageView image = new ImageView(context);
        image.setImageResource(iconResArray[position]);

        return image;
    }
}
