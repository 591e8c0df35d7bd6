/*
 * A small working replacement for the maker's own list view, which is not published: written from
 * its one caller (AddressSelectDialog), which needs only a ListView made from a Context.
 */
package buuuk.ivan.ui;

import android.content.Context;
import android.widget.ListView;

public class ColorFadeListView extends ListView {

    public ColorFadeListView(Context context) {
        super(context);
    }
}
