/*
 * Shows a list of address candidates in a dialog and passes the one the user taps to an
 * OnAddressSelectedListener. The list and the listener are fixed when the dialog is constructed.
 * onCreate inflates the address_select_dialog layout, sets its title, and replaces the content
 * area with a ColorFadeListView bound to AddressRefAdapter. A tap calls the listener with the
 * chosen AddressRef and then dismisses the dialog.
 */
package sg.com.obteza.smrtbookataxi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import buuuk.ivan.ui.ColorFadeListView;

import java.util.ArrayList;

import sg.com.obteza.smrtbookataxi.APIManager.AddressRef;

public class AddressSelectDialog extends Dialog {

    private Context context;
    private ArrayList<AddressRef> addressRefList;
    private OnAddressSelectedListener listener;
    private ListView listAddress;

    public AddressSelectDialog(Context context, OnAddressSelectedListener listener,
                               ArrayList<AddressRef> addressRefList) {
        // Uses the R.style.Dialog theme. The context is kept for inflating views in onCreate.
        super(context, R.style.Dialog);
        this.context = context;
        this.listener = listener;
        this.addressRefList = addressRefList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.address_select_dialog, null);
        this.setContentView(contentView);

        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(R.string.address_select_dialog_title);

        ((LinearLayout) contentView.findViewById(R.id.content)).removeAllViews();

        // The layout's content area is emptied just above, so this list becomes its only child.
        listAddress = new ColorFadeListView(context);
        // A transparent cache colour hint keeps the list background see-through while it scrolls.
        listAddress.setCacheColorHint(ContextCompat.getColor(context, android.R.color.transparent));
        listAddress.setAdapter(new AddressRefAdapter(context, android.R.layout.simple_spinner_item,
                addressRefList));
        listAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs while the dialog is still showing, and the dialog is dismissed
                // afterwards. The position indexes the same list the adapter draws from.
                listener.onAddressSelected(AddressSelectDialog.this, addressRefList.get(position));
                dismiss();
            }
        });

        ((LinearLayout) contentView.findViewById(R.id.content)).addView(listAddress,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rows inflate custom_spinner_item in getView, while drop-down rows use the layout id given to
     * the constructor. Both reuse convertView when one is passed in.
     */
    class AddressRefAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<AddressRef> addressRefList;
        private int textViewResourceId;

        public AddressRefAdapter(Context context, int textViewResourceId,
                                 ArrayList<AddressRef> addressRefList) {
            this.context = context;
            this.addressRefList = addressRefList;
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public Object getItem(int position) {
            // Returns a newly inflated TextView showing the address, not the AddressRef itself.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView view = (TextView) inflater.inflate(textViewResourceId, null);
            view.setText(addressRefList.get(position).getAddress());
            return view;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the entry's own address reference id, which the list passes to
            // onItemClick as its id argument.
            return addressRefList.get(position).getAddressRefId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = (TextView) inflater.inflate(R.layout.custom_spinner_item, null);
            }

            AddressRef data = addressRefList.get(position);
            // A null entry leaves a recycled view's old text, or the layout default on a new view.
            if (data != null) {
                view.setText(data.getAddress());
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = (TextView) inflater.inflate(textViewResourceId, null);
            }

            AddressRef data = addressRefList.get(position);
            if (data != null) {
                view.setText(data.getAddress());
            }

            return view;
        }

        @Override
        public int getCount() {
            return addressRefList.size();
        }
    }

    public interface OnAddressSelectedListener {

        /**
         * The dialog is passed along with the chosen entry. The dialog dismisses itself right
         * after this call returns.
         */
        void onAddressSelected(AddressSelectDialog dialog, AddressRef addressRef);
    }

}
