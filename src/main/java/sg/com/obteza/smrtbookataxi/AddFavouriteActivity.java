/*
 * Lets the user build a favourite pickup point: the map and the device location fill in an
 * address, form fields and two dialogs collect the bookmark name, contact and taxi choices, and
 * the add button stores everything through FavouriteManager. Location fixes and map selections
 * both go to updateAddress. It records lat and lng, looks up the address on a worker thread, and
 * writes txtAddress back on the UI thread. The contact and taxi dialogs write straight into the
 * shared ConfigurationManager. addToFavourite reads those settings back at save time, so a
 * favourite carries whatever values were last stored there. Each lifecycle callback is forwarded
 * to the CustomMapView, which must receive onCreate through onDestroy in step with the activity.
 */
package sg.com.obteza.smrtbookataxi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import buuuk.ivan.location.LocationManager;
import buuuk.ivan.util.ValidateUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;
import sg.com.obteza.smrtbookataxi.util.Util;

public class AddFavouriteActivity extends AppCompatActivity implements OnGoogleMapListener,
        LocationManager.OnLocationUpdateListener {

    /**
     * Shared settings singleton. Almost every access below is wrapped so that an exception
     * triggers init(this) and one retry. A second failure either gives up quietly or leaves the
     * default value.
     */
    private final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
    private final FavouriteManager favouriteManager = FavouriteManager.getInstance();
    /**
     * Created in onCreate and used only from the worker thread started by updateAddress.
     */
    private Geocoder geocoder;
    private RadioGroup iconGroup;
    private LocationManager locationManager;

    private EditText txtName, txtAddress, txtDest, txtPickupAt;
    private TextView txtUserInfo;
    private TextView txtTaxi, txtTaxiCount;
    /**
     * Spinner positions remembered between openings of the taxi dialog. Both start at 0, so the
     * first category and a count of 1 are preselected the first time the dialog opens.
     */
    private int selectedTaxiTypeIndex;
    private int selectedTaxiNoIndex;

    /**
     * The last point passed to updateAddress. Both stay 0.0 until a location fix or a map
     * selection arrives. addToFavourite stores whatever is here, so saving before either event
     * records 0,0.
     */
    private double lat, lng;

    private CustomMapView mapView;

    /**
     * Receiver created once and reused. It is registered in onResume and unregistered in onPause.
     */
    private NotificationListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_favourite_activity);

        locationManager = LocationManager.getInstance(this);
        // Starts updates only. This activity receives fixes only while onResume has added it as a
        // listener.
        locationManager.requestLocationUpdates();

        geocoder = new Geocoder(this, Locale.getDefault());

        mapView = (CustomMapView) findViewById(R.id.map);
        // The map view must get onCreate with the same bundle that onSaveInstanceState later
        // writes its state into.
        mapView.onCreate(savedInstanceState);
        mapView.setGoogleMapListener(this);

        txtName = (EditText) findViewById(R.id.txtName);
        txtUserInfo = (TextView) findViewById(R.id.txtUserInfo);

        txtUserInfo.setText("");

        RelativeLayout header1 = (RelativeLayout) findViewById(R.id.header1);
        // Each header row moves focus into its own field, so tapping anywhere on the row acts as
        // tapping the field.
        header1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtName.requestFocus();
            }
        });

        RelativeLayout header2 = (RelativeLayout) findViewById(R.id.header2);
        header2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtAddress.requestFocus();
            }
        });

        RelativeLayout header3 = (RelativeLayout) findViewById(R.id.header3);
        header3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtPickupAt.requestFocus();
            }
        });

        RelativeLayout header6 = (RelativeLayout) findViewById(R.id.header6);
        header6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtDest.requestFocus();
            }
        });

        RelativeLayout header4 = (RelativeLayout) findViewById(R.id.header4);
        header4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If reading the settings throws, the configuration is initialised but not read
                // again, so the dialog opens with both fields empty.
                String tempName = "";
                String tempPhone = "";
                // Prompt a dialog to enter name and number
                LinearLayout dialogLayout = new LinearLayout(AddFavouriteActivity.this);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);

                int minWidth = v.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.dialog_min_width);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        minWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

                // This local txtName shadows the activity's bookmark-name field. Everything in
                // this dialog uses the local one, so the bookmark name on the form is untouched.
                final EditText txtName = new EditText(AddFavouriteActivity.this);
                txtName.setHint("Name");
                txtName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                try {
                    tempName = configurationManager.getName();
                    tempPhone = configurationManager.getPhone();
                }
                catch (Exception e) {
                    // The fields keep their empty defaults after init.
                    configurationManager.init(AddFavouriteActivity.this);
                }
                txtName.setText(tempName);
                dialogLayout.addView(txtName, layoutParam);

                final EditText txtPhone = new EditText(AddFavouriteActivity.this);
                txtPhone.setHint("Phone Number(8 Digit)");
                txtPhone.setText(tempPhone);

                // TYPE_CLASS_PHONE only selects the keyboard. It does not limit the length to the
                // 8 digits named in the hint.
                txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                dialogLayout.addView(txtPhone, layoutParam);

                CustomDialog.Builder builder = new CustomDialog.Builder(AddFavouriteActivity.this);
                builder.setTitle("Contact")
                        .setContentView(dialogLayout)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                }
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Editable name = txtName.getText();
                                Editable phone = txtPhone.getText();

                                // The save is tried once more after init. A second failure
                                // leaves the dialog open and the summary unchanged.
                                try {
                                    configurationManager.setName(name.toString());
                                    configurationManager.setPhone(phone.toString());
                                }
                                catch (Exception e) {
                                    // Initialize the configuration
                                    // and save them again.
                                    configurationManager
                                            .init(AddFavouriteActivity.this);
                                    try {
                                        configurationManager.setName(name
                                                .toString());
                                        configurationManager.setPhone(phone
                                                .toString());
                                    }
                                    catch (Exception ee) {
                                        return;
                                    }
                                }

                                // The summary line appears only when both values are non-empty.
                                // For example, name "A" with phone "12345678" shows "A, 12345678",
                                // while an empty phone clears the line even though the name was
                                // still stored.
                                if ((!name.toString().equals(""))
                                        && (!phone.toString().equals(""))) {
                                    txtUserInfo.setText(name.toString() + ", " + phone.toString());

                                }
                                else
                                    txtUserInfo.setText("");

                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                }
                            }
                        });
                // If create or show throws, the error is swallowed and no dialog appears.
                try {
                    final Dialog dialog = builder.create();
                    dialog.show();

                    // The listener captures the created dialog, so it can only be attached after
                    // create. Focusing the name field then forces the soft keyboard open in the
                    // dialog's own window.
                    txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }

                        }
                    });
                }
                catch (Exception e) {
                }

            }
        });
        txtTaxi = (TextView) findViewById(R.id.txtTaxi);
        txtTaxiCount = (TextView) findViewById(R.id.txtTaxiCount);

        RelativeLayout header5 = (RelativeLayout) findViewById(R.id.header5);
        header5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LinearLayout dialogLayout = new LinearLayout(AddFavouriteActivity.this);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);

                int minWidth = v.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.dialog_min_width);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        minWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

                final Spinner spnTaxiType = new Spinner(AddFavouriteActivity.this);
                // The category list from APIManager fixes the order of the spinner positions that
                // selectedTaxiTypeIndex refers to.
                TaxiCategoryAdapter tca = new TaxiCategoryAdapter(
                        AddFavouriteActivity.this, R.layout.custom_spinner_item, APIManager
                        .getInstance().getTaxiCategories(AddFavouriteActivity.this));
                spnTaxiType.setAdapter(tca);
                spnTaxiType.setSelection(selectedTaxiTypeIndex);
                dialogLayout.addView(spnTaxiType, layoutParam);

                final Spinner spnTaxiNo = new Spinner(AddFavouriteActivity.this);
                ArrayAdapter<String> aa = new ArrayAdapter<String>(AddFavouriteActivity.this,
                        android.R.layout.simple_spinner_item, new String[] {"1", "2", "3"});
                aa.setDropDownViewResource(R.layout.custom_spinner_item);
                spnTaxiNo.setAdapter(aa);
                spnTaxiNo.setSelection(selectedTaxiNoIndex);
                dialogLayout.addView(spnTaxiNo, layoutParam);

                CustomDialog.Builder builder = new CustomDialog.Builder(AddFavouriteActivity.this);
                builder.setTitle("Selection")
                        .setContentView(dialogLayout)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                }
                            }
                        })
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remember the selection
                                selectedTaxiTypeIndex = spnTaxiType.getSelectedItemPosition();
                                selectedTaxiNoIndex = spnTaxiNo.getSelectedItemPosition();

                                // The list is fetched again and indexed by the saved position.
                                // This relies on getTaxiCategories returning the same order as
                                // when the spinner was filled.
                                TaxiCategory selectedTaxiCategory = APIManager
                                        .getInstance()
                                        .getTaxiCategories(AddFavouriteActivity.this)
                                        .get(selectedTaxiTypeIndex);
                                // For example, picking "3" (position 2) stores a count of 3.
                                int selectedTaxiCount = selectedTaxiNoIndex + 1;

                                try {
                                    configurationManager.setTaxiCategoryId(selectedTaxiCategory
                                            .getId());
                                    configurationManager.setTaxiCount(selectedTaxiCount);
                                }
                                catch (Exception e) {
                                    // Initialize the configuration
                                    // and save them again.
                                    configurationManager.init(AddFavouriteActivity.this);
                                    try {
                                        configurationManager.setTaxiCategoryId(selectedTaxiCategory
                                                .getId());
                                        configurationManager.setTaxiCount(selectedTaxiCount);
                                    }
                                    catch (Exception ee) {
                                        // Giving up here leaves the dialog open and the labels
                                        // unchanged. The remembered indices were already updated
                                        // above.
                                        return;
                                    }
                                }

                                // The labels change only after both settings were stored.
                                txtTaxi.setText(selectedTaxiCategory.getCategory());
                                txtTaxiCount.setText(String.valueOf(selectedTaxiCount));

                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception e) {
                                }
                            }
                        });
                final Dialog dialog = builder.create();
                try {
                    dialog.show();
                }
                catch (Exception e) {
                }
            }
        });

        // The icon choice is read only when saving, in addToFavourite.
        iconGroup = (RadioGroup) findViewById(R.id.icons);
        // If user doesn't choose the icon, user choose 'fav' icon by default
        iconGroup.check(R.id.icon_bookmark_fav);
        // These fields are assigned after the header listeners are set. That is fine because the
        // listeners read them only when clicked.
        txtAddress = (EditText) findViewById(R.id.txtAddress);
        txtPickupAt = (EditText) findViewById(R.id.txtPickupAt);
        txtDest = (EditText) findViewById(R.id.txtDest);

        RelativeLayout btnCancel = (RelativeLayout) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddFavouriteActivity.this.finish();
            }
        });

        RelativeLayout btnAddToFavourite = (RelativeLayout) findViewById(R.id.btnAddToFavourite);
        btnAddToFavourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: name, address, then the stored phone. Only the first
                // failure is shown.
                Editable name = txtName.getText();
                if (name.toString().equals("")) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(
                            AddFavouriteActivity.this);
                    builder.setTitle("Missing required fields")
                            .setMessage("Please enter a bookmark name")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            });

                    try {
                        builder.create().show();
                    }
                    catch (Exception e) {
                    }
                }
                else if (txtAddress.getText().toString().equals("")) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(
                            AddFavouriteActivity.this);
                    builder.setTitle("Missing required fields")
                            .setMessage("Please enter an address")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            });

                    try {
                        builder.create().show();
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    // The phone comes from the settings written by the contact dialog, not from a
                    // field on this form. If both reads throw, it stays "" and goes to validation
                    // as is.
                    String phone = "";

                    try {
                        phone = configurationManager.getPhone();
                    }
                    catch (Exception e) {
                        // Initialize the configuration and read it again.
                        configurationManager.init(AddFavouriteActivity.this);
                        try {
                            phone = configurationManager.getPhone();
                        }
                        catch (Exception ee) {
                        }
                    }

                    // An invalid phone blocks the save. The user changes it through the contact
                    // row.
                    if (!ValidateUtils.isValidMobileNumber(phone)) {
                        showInvalidPhoneNumberDialog();
                    }
                    else {
                        // The activity closes only when the favourite was stored. On failure the
                        // form stays filled and an error dialog is shown.
                        if (addToFavourite()) {
                            finish();
                        }
                        else {
                            CustomDialog.Builder builder = new CustomDialog.Builder(
                                    AddFavouriteActivity.this);
                            builder.setTitle("Error").setMessage("Unable to save favourite")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.dismiss();
                                            }
                                            catch (Exception e) {
                                            }
                                        }
                                    });

                            try {
                                builder.create().show();
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shown when the stored phone fails validation. Any error while showing the dialog is
     * swallowed.
     */
    private void showInvalidPhoneNumberDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(AddFavouriteActivity.this);
        builder.setTitle("Invalid Phone Number")
                .setMessage("Phone number should be 8 digits")
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                        }

                    }
                });

        try {
            builder.create().show();
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The map must be started together with the activity. The analytics session covers the
        // time the activity is visible.
        mapView.onStart();

        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        // The map is stopped and the session ended before the superclass stops.
        mapView.onStop();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }


    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The listener is added again on every resume, although onLocationUpdated removes it after
        // one fix. So after returning to this screen, the next fix moves the map again and
        // replaces the address text.
        locationManager.addListener(this);

        // On the first resume the map may not be ready yet. onMapConnected enables the location
        // layer in that case.
        if (mapView.getGoogleMap() != null && Util.hasLocationPermission(AddFavouriteActivity.this)) {
            mapView.getGoogleMap().setMyLocationEnabled(true);
        }

        // Created lazily and kept, so the same receiver object is registered and unregistered each
        // time.
        if (listener == null) {
            listener = new NotificationListener();
        }
        // Listens for the "BROADCAST" action only while the activity is resumed. This is paired
        // with the unregister call in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST");
        this.registerReceiver(listener, filter);
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        locationManager.removeListener(this);
        // The null check covers a pause that arrives before any onResume created the receiver.
        if (listener != null) {
            this.unregisterReceiver(listener);
        }
        super.onPause();
    }

    @Override
    public void onLocationUpdated(double lat, double lng) {
        // Before the map is ready the fix is ignored and the listener stays registered, so the
        // next fix tries again.
        if (mapView.getGoogleMap() == null) {
            return;
        }
        animateTo(lat, lng);
        updateAddress(lat, lng);
        // Removing the listener after the first usable fix stops later fixes from moving the map
        // away from a point the user has chosen.
        locationManager.removeListener(this);
    }

    @Override
    public void onLocationSelecting() {
        // The address is cleared while the user moves the selection, so the old text never sits
        // next to a new point. onLocationSelected fills it in again.
        txtAddress.setText("");
    }

    @Override
    public void onLocationSelected(Double lat, Double lng) {
        updateAddress(lat, lng);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapConnected(GoogleMap googleMap) {
        // The callback can arrive without a usable map. Nothing is set up until a non-null map
        // with UI settings arrives.
        if (googleMap == null || googleMap.getUiSettings() == null) {
            return;
        }
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        if (Util.hasLocationPermission(this)) googleMap.setMyLocationEnabled(true);

        // The last known location may be null. In that case the map stays where it is until
        // onLocationUpdated supplies a fix.
        Location location = locationManager.getLocation();
        if (location != null) {
            animateTo(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Updates the values that corresponds to the given latitude and longitude
     *
     * @param lat
     *            The latitude
     * @param lng
     *            The longitude
     */

    private void updateAddress(final Double lat, final Double lng) {

        // The fields are written on the UI thread before the worker starts. The posted runnable
        // compares against them, so only the newest request can change the text.
        this.lat = lat;
        this.lng = lng;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // This asks for at most one result. The lookup blocks, which is why it runs on
                    // its own thread. An IOException is only printed and leaves txtAddress
                    // unchanged.
                    final List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                    // With no result the address stays as it was, which may be empty after
                    // onLocationSelecting.
                    if (addresses != null && addresses.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A lookup for an earlier point leaves the newer one's text.
                                if (lat != AddFavouriteActivity.this.lat
                                        || lng != AddFavouriteActivity.this.lng) {
                                    return;
                                }
                                StringBuilder builder = new StringBuilder();
                                Address address = addresses.get(0);

                                // A non-empty postal code is preferred. Otherwise all address
                                // lines are joined with no separator, so lines "1 Main St" and
                                // "City" give "1 Main StCity".
                                if (address.getPostalCode() != null
                                        && address.getPostalCode().length() > 0) {
                                    builder.append(address.getPostalCode());
                                }
                                else {
                                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                        builder.append(address.getAddressLine(i));
                                    }
                                }
                                txtAddress.setText(builder.toString());
                                // Selecting all the text lets the user type over the looked-up
                                // address in one go.
                                txtAddress.setSelection(0, builder.length());
                            }
                        });
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private boolean addToFavourite() {
        String name = String.valueOf(txtName.getText());
        // With an empty name this writes "fav" into the field and returns false. The button
        // handler has already rejected an empty name before calling here.
        if (name.length() == 0) {
            txtName.setText("fav");
            return false;
        }

        int iconId;

        // Maps the checked radio button to an icon index from 0 to 8. Any other id, including none
        // checked, falls back to 3, the same index as the default fav button.
        switch (iconGroup.getCheckedRadioButtonId()) {
            case R.id.icon_bookmark_home:
                iconId = 0;
                break;
            case R.id.icon_bookmark_office:
                iconId = 1;
                break;
            case R.id.icon_bookmark_school:
                iconId = 2;
                break;
            case R.id.icon_bookmark_fav:
                iconId = 3;
                break;
            case R.id.icon_bookmark_supermarket:
                iconId = 4;
                break;
            case R.id.icon_bookmark_shop:
                iconId = 5;
                break;
            case R.id.icon_bookmark_bar:
                iconId = 6;
                break;
            case R.id.icon_bookmark_factory:
                iconId = 7;
                break;
            case R.id.icon_bookmark_library:
                iconId = 8;
                break;
            default:
                iconId = 3;
        }

        // Degrees are stored as truncated integer millionths. For example, 1.3521234 becomes
        // 1352123 and 103.8198 becomes 103819800. Values up to 180 degrees fit well inside an int.
        int latitude = (int) (lat * 1E06);
        int longitude = (int) (lng * 1E06);

        // String.valueOf turns a null getText result into "null" rather than throwing.
        String pickupAt = String.valueOf(txtPickupAt.getText());
        String destination = String.valueOf(txtDest.getText());
        String address = String.valueOf(txtAddress.getText());

        // The configuration is read at save time, so the favourite records the contact and taxi
        // choices most recently confirmed in the dialogs. If the first attempt throws, the
        // configuration is initialised and the attempt is repeated once; a second failure
        // returns false.
        Log.d("favourite", "first try");
        // Both attempts read all five settings again, so values written by init are the ones used
        // on the retry.
        try {
            String passengerName = configurationManager.getName();
            String passengerPhone = configurationManager.getPhone();
            int taxiCategory = configurationManager.getTaxiCategoryId();
            int paymentTypeId = configurationManager.getPaymentTypeId();
            int taxiCount = configurationManager.getTaxiCount();

            favouriteManager.createFavourite(name, iconId, address, passengerName, passengerPhone,
                    taxiCategory, paymentTypeId, pickupAt, destination, taxiCount, latitude,
                    longitude);
        }
        catch (Exception e) {
            Log.d("favourite", "init");
            configurationManager.init(AddFavouriteActivity.this);
            try {
                String passengerName = configurationManager.getName();
                String passengerPhone = configurationManager.getPhone();
                int taxiCategory = configurationManager.getTaxiCategoryId();
                int paymentTypeId = configurationManager.getPaymentTypeId();
                int taxiCount = configurationManager.getTaxiCount();
                favouriteManager.createFavourite(name, iconId, address, passengerName,
                        passengerPhone, taxiCategory, paymentTypeId, pickupAt, destination,
                        taxiCount, latitude, longitude);
            }
            catch (Exception ee) {
                Log.d("favourite", "still failed");
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state goes into the same bundle that onCreate later passes to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so the map can release memory along with the activity.
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is destroyed after the superclass, ending the lifecycle calls that started
        // in onCreate.
        mapView.onDestroy();
    }

    private void animateTo(double latitude, double longitude) {
        // Does nothing until the map is ready. Every call moves the camera at zoom level 17.
        if (mapView.getGoogleMap() != null) {
            mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
                    longitude), 17));
        }
    }

}
