/*
 * Collects everything a taxi booking needs (pickup address from the map and geocoder, pickup note,
 * destination, contact details, time, taxi type and count, optional voucher) and hands the result
 * to ConfirmBookingActivity. onResume fills the form either from a stored booking (intent extra
 * "id" or currentBookingId) or from the values kept by ConfigurationManager, and wires every click
 * handler. makeBooking validates the input, resolves the address on a background thread, and
 * getAddressRefHandler brings the matches back to the main thread, where
 * loadConfirmBookingActivity checks phone verification, parses the shown time, creates the booking
 * and starts the confirm screen. The time pickers, the "Selection" dialog and the booking code
 * share the year/month/day/hour/minute fields and the static bookingYear and isAdvancedBooking
 * values.
 */
package sg.com.obteza.smrtbookataxi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import buuuk.ivan.location.LocationManager;
import buuuk.ivan.util.DateTimeUtil;
import buuuk.ivan.util.ValidateUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;
import sg.com.obteza.smrtbookataxi.manager.PushServiceAgent;
import sg.com.obteza.smrtbookataxi.model.Destination;
import sg.com.obteza.smrtbookataxi.model.ValidateVoucherModel;
import sg.com.obteza.smrtbookataxi.util.Util;

public class BookingActivity extends AppCompatActivity implements OnGoogleMapListener, LocationManager.OnLocationUpdateListener {

	/**
	 * Year to stamp onto the parsed time label, because the label formats ("E dd MMM" and its time
	 * variants) carry no year. It is static, so every instance shares it. onCreate sets it to the
	 * current year, and it is updated whenever a time is chosen.
	 */
	private static int bookingYear;
	/**
	 * Becomes true once a time is confirmed through the "Later" path and false again on "Now", on
	 * create and on resume. Its value is passed to createBooking as the booking's advance flag.
	 */
	private static boolean isAdvancedBooking;
	/**
	 * Request code for ConfirmBookingActivity; onActivityResult only reacts to results carrying
	 * this code.
	 */
	private static final int RQ_CONFIRM_BOOKING = 100;
    private CustomMapView mapView;
    private LocationManager locationManager;

    private TextView lblAddress;
	private TextView lblPickupAt;
	private TextView lblDest;
	private TextView lblUserInfo;
	private TextView lblTime;
	private TextView lblTaxi;
	private TextView txtTaxi;
    private TextView lblTaxiCount;
    private TextView txtTaxiCount;

	private EditText txtAddress;
	private EditText txtPickupAt;
	private EditText txtDest;
	private TextView txtTime;
	private TextView txtUserInfo;
	private TextView txtVoucherNumber;
	private RelativeLayout btnCancel;
	private RelativeLayout btnBooking;

    /**
     * Preferences named "VERIFIED_PHONE", keyed by phone number, holding true for a number whose
     * PIN was accepted. setVerifiedPhonePref clears the file before writing, so at most one number
     * is marked at a time.
     */
    private SharedPreferences phonePreferences;


    /**
     * Progress dialog shown while the address lookup thread runs; getAddressRefHandler dismisses
     * it whatever the lookup returned.
     */
    private Dialog pDialog;

	private Geocoder geocoder;

	/**
	 * Positions into APIManager's taxi category and payment type lists. They start at 0 and are
	 * changed only by the taxi "Selection" dialog's Ok button.
	 */
	private int selectedTaxiTypeIndex;
	/**
	 * Zero-based position in the "1", "2", "3" spinner, so the taxi count is this plus one
	 * (position 0 means one taxi).
	 */
	private int selectedTaxiNoIndex;
	private int selectedPaymentTypeIndex;

	private final BookingManager bookingManager = BookingManager.getInstance();

	/**
	 * Created during construction, which runs on the main thread, so runnables posted here execute
	 * on the UI thread; the show* alert helpers rely on this so they can be called from the lookup
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Receiver for the "BROADCAST" action. It is created once and registered on each resume of a
	 * new booking, then unregistered in onPause.
	 */
	private NotificationListener listener;

	/**
	 * Set after createBooking succeeds. When the confirm screen returns without RESULT_OK,
	 * onResume sees it and reloads that booking into the form instead of starting a blank one.
	 */
	private Long currentBookingId = null;

    /**
     * Runs on the main thread with the address list built by the lookup thread. One match moves
     * the map and continues straight to booking. Several matches let the user pick one. An empty
     * list is reported as an unknown address when APIManager.checkStatus() passes, and as a
     * connectivity problem otherwise.
     */
    private final Handler getAddressRefHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<APIManager.AddressRef> addressRefs = (ArrayList<APIManager.AddressRef>)msg.obj;
            if (addressRefs.size() == 1) {
				animateTo(addressRefs.get(0).getLatE6()/1E6, addressRefs.get(0).getLngE6()/1E6);
                loadConfirmBookingActivity(addressRefs.get(0));
            } else if (addressRefs.size() > 1) {
                showAddressSelectDialog(addressRefs);
            } else {
				if(APIManager.getInstance().checkStatus()){
                    showNoAddressRefFound();
				}else{
                    showNoInternetConnection();
                }
            }

            // The progress dialog is closed after every outcome; failures during dismissal, such
            // as a window that is already gone, are ignored.
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception e){}
        }
    };

    private final ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    /**
     * Last voucher text that was checked. It is compared with the next entry to decide whether the
     * attempt counter restarts or grows.
     */
    private String vNumber = "";
	/**
	 * Consecutive checks of the same voucher text. Example: "X1" fails (count 1) and the field is
	 * cleared; retyping "X1" gives 2, and a third try gives 3, which switches to the
	 * maximum-attempts message.
	 */
	private int voucherNumberTryCount = 0;

	/**
	 * Callback from AddressSelectDialog; a null choice does nothing, and any other choice follows
	 * the same path as a single lookup match.
	 */
	private final AddressSelectDialog.OnAddressSelectedListener addressSelectedListener = new AddressSelectDialog.OnAddressSelectedListener() {
		@Override
		public void onAddressSelected(AddressSelectDialog dialog, APIManager.AddressRef addressRef) {
			if (addressRef != null) {
				animateTo(addressRef.getLatE6()/1E6, addressRef.getLngE6()/1E6);
				loadConfirmBookingActivity(addressRef);
			}
		}
	};


	/**
	 * Token sent along with each PIN request and passed again to verifyPin. sendPin replaces it
	 * every time, so verification uses the token of the most recent send.
	 */
	private String random = UUID.randomUUID().toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views
		setContentView(R.layout.booking_activity);

		// INIT LocationManager
		locationManager = LocationManager.getInstance(this);
		// Starts location updates early; they only reach this activity once onResume registers it
		// as a listener.
		locationManager.requestLocationUpdates();

        // The application context's preferences are used, so the verified flag is shared beyond
        // this activity's lifetime.
        phonePreferences = getApplicationContext().getSharedPreferences("VERIFIED_PHONE", MODE_PRIVATE);
		// Date.getYear counts years from 1900, so adding 1900 gives the calendar year.
		bookingYear = Calendar.getInstance().getTime().getYear() + 1900;
		isAdvancedBooking = false;
		geocoder = new Geocoder(this, Locale.getDefault());

		// TextViews

		lblAddress = (TextView) findViewById(R.id.lblAddress);
		lblPickupAt = (TextView) findViewById(R.id.lblPickupAt);
		lblDest = (TextView) findViewById(R.id.lblDest);
		lblUserInfo = (TextView) findViewById(R.id.lblUserInfo);
		lblTime = (TextView) findViewById(R.id.lblTime);
		lblTaxi = (TextView) findViewById(R.id.lblTaxi);
		txtTaxi = (TextView) findViewById(R.id.txtTaxi);
        lblTaxiCount = (TextView) findViewById(R.id.lblTaxiCount);
        txtTaxiCount = (TextView) findViewById(R.id.txtTaxiCount);

		// EditTexts
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtPickupAt = (EditText) findViewById(R.id.txtPickupAt);
		txtDest = (EditText) findViewById(R.id.txtDest);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtUserInfo = (TextView) findViewById(R.id.txtUserInfo);
		txtVoucherNumber = (EditText) findViewById(R.id.txtVoucherNumber);

		// RelativeLayouts
		btnCancel = (RelativeLayout) findViewById(R.id.btnCancel);
		btnBooking = (RelativeLayout) findViewById(R.id.btnBook);

		// The map view needs the activity's lifecycle calls forwarded to it. The listener is set
		// before onCreate so onMapConnected can reach this activity.
		mapView = (CustomMapView) findViewById(R.id.map);
		mapView.setGoogleMapListener(this);
		mapView.onCreate(savedInstanceState);

		Log.i("DEBUG", "executing network updates");

		long before = System.currentTimeMillis();

		Log.i("DEBUG", "completed network updates, That took "+(System.currentTimeMillis()-before)+" milliseconds");
	}

	@Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the map view, as it requires.
        mapView.onLowMemory();
    }

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
		// Starts the Flurry analytics session; onStop ends it.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}


	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		mapView.onStop();
		super.onStop();
	}

	/**
	 * Does nothing when the saved phone number is already marked verified. Otherwise a valid
	 * number gets a PIN and a dialog offering to verify now or cancel. Cancelling leads to
	 * promptPhoneVerification. An invalid number opens the invalid-number prompt, which leads back
	 * to contact entry. Any exception ends the flow silently.
	 */
	private void promptAboutToVerifyPinDialog() {
		try {
			String phone_no = configurationManager.getPhone();
			if ( phonePreferences.getBoolean(phone_no, false)) {
				// already verified phone no
				return;
			} else {
				if (ValidateUtils.isValidMobileNumber(phone_no)) {
                    // The PIN is requested before the dialog appears, so "Verify Now" can go
                    // straight to PIN entry.
                    sendPin(phone_no);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Phone Number Verification")
							.setMessage("A one-time verification PIN has been sent to your mobile number " + phone_no + ". Please enter the PIN to verify your phone number.")
							.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
								dialog.dismiss();
								promptPhoneVerification(phone_no);
							})
							.setPositiveButton("Verify Now", (dialog, which) -> {
								dialog.dismiss();
                                getEnterPinDialog(phone_no).show();
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}else{
					promptInvalidPhoneNumber();
				}
			}
		}catch (Exception e){}
	}

    /**
     * A fresh token is made before every request, so a PIN entered later is checked against the
     * latest token.
     */
    private void sendPin(String phone_no) {
		random = UUID.randomUUID().toString();

        APIManager.getInstance().sendPin(phone_no, random);
    }

    /**
     * Builds but does not show the PIN entry dialog; every caller shows it. On "Verify", verifyPin
     * runs inside the click handler. Success marks the number verified and sends the push token. A
     * result dialog follows, and dismissing it after a failure returns to promptPhoneVerification,
     * so the user can keep retrying.
     */
    private Dialog getEnterPinDialog(String phone_no) {
        EditText inputPin = new EditText(this);

		return new AlertDialog.Builder(this)
				.setTitle("Enter PIN")
				.setView(inputPin)
				.setPositiveButton("Verify", (dialog, which) ->
				{
					String enteredPin = inputPin.getText().toString();
                    boolean verified = APIManager.getInstance().verifyPin(enteredPin, random, phone_no);
					if (verified) {
						setVerifiedPhonePref(phone_no);
						sendFCMToken();
					}
					String resultTitle = verified? "Phone Number verified successfully" : "Phone Number verification failed";
					AlertDialog successDialog = new AlertDialog.Builder(this)
							.setTitle(resultTitle)
							.setNegativeButton("Dismiss", (d, w) -> {
								d.dismiss();
								if (!verified) {
									promptPhoneVerification(phone_no);
								}
							})
							.create();
					successDialog.show();
					dialog.dismiss();
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
				.create();
	}

	/**
	 * Fetches the Firebase instance ID asynchronously. The token is ignored if the activity is
	 * finishing or the task failed; otherwise PushServiceAgent forces it to the server, now that
	 * the phone number is verified.
	 */
	private void sendFCMToken() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (isFinishing()) {
							return;
						}
						if (!task.isSuccessful()) {
							return;
						}
						// Get new Instance ID token
						String newToken = task.getResult().getToken();

						new PushServiceAgent(BookingActivity.this).forceSendTokenToServer(newToken);
					}
				});
	}

	/**
	 * Unverified-phone menu with four buttons. Each dismisses the menu first. Verify opens PIN
	 * entry with the current token. Resend requests a new PIN, which replaces the token, and then
	 * opens entry. Change reopens contact entry, and Cancel just closes.
	 */
	private void promptPhoneVerification(String phone_no) {
		LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.phone_verification_prompt, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("Phone Number Verification")
				.setMessage("Your phone number " + phone_no + " is not verified yet. Do you want to resend PIN for verification?")
				.setView(dialogLayout);

		AlertDialog dialog = dialogBuilder.create();

		Button btnVerify = (Button) dialogLayout.findViewById(R.id.verify_pin);
		Button btnResend = (Button) dialogLayout.findViewById(R.id.resend_pin);
		Button btnChange = (Button) dialogLayout.findViewById(R.id.change_phone_number);
		Button btnCancel = (Button) dialogLayout.findViewById(R.id.verify_cancel);

		btnVerify.setOnClickListener(v -> {
            dialog.dismiss();
			getEnterPinDialog(phone_no).show();
		});
		btnResend.setOnClickListener(v -> {
            dialog.dismiss();
            sendPin(phone_no);
            getEnterPinDialog(phone_no).show();
		});
		btnChange.setOnClickListener(v -> {
            dialog.dismiss();
            promptToEnterUserInfo();
		});

		btnCancel.setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	/**
	 * Registers for location updates (removed again in onPause) and enables the my-location layer
	 * only when the map exists and the permission is held. It then fills the form in one of two
	 * branches: from a stored booking, or as a new booking built from saved settings. Both
	 * branches wire the same time, book, cancel and taxi handlers. They differ in the contact tap
	 * target and in registering the receiver.
	 */
	@SuppressLint("MissingPermission")
	@Override
	protected void onResume() {
		super.onResume();
        mapView.onResume();
        locationManager.addListener(this);

		// INIT GoogleMap
        if (mapView.getGoogleMap() != null && Util.hasLocationPermission(this)) {
            mapView.getGoogleMap().setMyLocationEnabled(true);
        }

        Log.i("TEST", "TEST: Resume BookingActivity");
		Bundle bundle = getIntent().getExtras();
		// currentBookingId wins over the intent extra. When it is null, the condition guarantees
		// the bundle is non-null and has "id", so bundle.getLong is reached only then.
		if ((bundle != null && bundle.containsKey("id")) || currentBookingId != null) {
			// resumed with booking
			Long id = currentBookingId != null ? currentBookingId : bundle.getLong("id");
			Log.i("DEBUG", "DEBUG: booking.id=" + id);
			Booking booking = bookingManager.getBooking(id);
			// A booking that can no longer be found ends the screen instead of showing an empty
			// form.
			if (booking == null) {
				finish();
				return;
			}

			String name = booking.name;
            String phone = booking.phone;
			// The contact label stays blank unless both name and phone are present.
			if (name.equals("") || phone.equals("")) {
				txtUserInfo.setText("");
			}else{
				txtUserInfo.setText(name + ", " + phone);
			}
			txtUserInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(1);
				}
			});

			// Offers Now, Later or Cancel. Now sets the shared fields and the picker buttons to
			// the current time and labels the field "Now". Later opens the "Selection" dialog (id
			// 0).
			txtTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

                    CustomDialogThreeOptions.Builder builderDialog = new CustomDialogThreeOptions.Builder(BookingActivity.this);
					builderDialog.setTitle("Current/Advance booking?")
							.setMessage("Click Now for Current booking or Later for Advance booking")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
							}catch (Exception e){}
						}
					})
							.setPositiveButton("Now", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										dialog.dismiss();
										isAdvancedBooking = false;

										Calendar c = Calendar.getInstance();
										// Storing the current time here makes the date and time
										// pickers open at it afterwards.
										year = c.get(Calendar.YEAR);
										month = c.get(Calendar.MONTH);
										day = c.get(Calendar.DAY_OF_MONTH);
										hour = c.get(Calendar.HOUR_OF_DAY);
										minute = c.get(Calendar.MINUTE);

										SimpleDateFormat sdf;
										Date d = c.getTime();
										if (DateFormat.is24HourFormat(BookingActivity.this))
											sdf = new SimpleDateFormat("HH:mm");
										else
											sdf = new SimpleDateFormat("hh:mm a");

										// btnTime and btnDate exist only after dialog 0 has been
										// created once, hence the null checks.
										if (btnTime != null)
											btnTime.setText(sdf.format(d));


										sdf = new SimpleDateFormat("E dd MMM");

										// Keeps the year for the later label parse in step with
										// the chosen time.
										bookingYear = d.getYear() + 1900;

										if (btnDate != null)
											btnDate.setText(sdf.format(d));

										txtTime.setText("Now");
									}catch (Exception e){}
								}
							}).setNeutralButton("Later", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								dialog.dismiss();
								// Opens the managed "Selection" dialog; onPrepareDialog fills its
								// buttons before it appears.
								showDialog(0);
							}catch (Exception e){}
						}
					});

					try {
						CustomDialogThreeOptions alertDialogThreeOptions = builderDialog.create();
						alertDialogThreeOptions.show();
					}catch (Exception e) {}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BookingActivity.this.finish();
				}
			});
			btnBooking.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Booking proceeds only when Util.checkTnC returns true for this activity.
					if (Util.checkTnC(BookingActivity.this)) {
						BookingActivity.this.makeBooking();
					}
				}
			});

			// Starts from the category at the selected index, then replaces it with the one whose
			// id equals the booking's; if no id matches, the index-based entry is kept. The
			// payment type below is chosen the same way.
			TaxiCategory taxiCategory = APIManager.getInstance().getTaxiCategories(this).get(selectedTaxiTypeIndex);
			for (TaxiCategory cat : APIManager.getInstance().getTaxiCategories(this)) {
				if (cat.getId() == booking.taxiTypeId) {
					taxiCategory = cat;
					break;
				}
			}
			PaymentType paymentType = APIManager.getInstance().getPaymentTypes().get(selectedPaymentTypeIndex);
			for (PaymentType type : APIManager.getInstance().getPaymentTypes()) {
				if (type.getId() == booking.paymentTypeId) {
					paymentType = type;
					break;
				}
			}
			int taxiNo = booking.taxiCount;

            // A reloaded booking counts as a current booking until a later time is confirmed
            // again.
            isAdvancedBooking = false;

			// If a ConfigurationManager call throws, it is initialised with this activity and the
			// same calls are retried once; a second failure is ignored. Every other access in this
			// class follows the same pattern.
			try{
				configurationManager.setPaymentTypeId(paymentType.getId());
				configurationManager.setTaxiCategoryId(taxiCategory.getId());
				configurationManager.setTaxiCount(taxiNo);
                configurationManager.setName(name);
                configurationManager.setPhone(phone);
			}catch(Exception e){
				configurationManager.init(BookingActivity.this);

				try{
					configurationManager.setPaymentTypeId(paymentType.getId());
					configurationManager.setTaxiCategoryId(taxiCategory.getId());
					configurationManager.setTaxiCount(taxiNo);
		            configurationManager.setName(name);
		            configurationManager.setPhone(phone);
				}catch(Exception e2){}
			}

			txtTaxi.setText(taxiCategory.getCategory());
            txtTaxiCount.setText(String.valueOf(taxiNo));

			lblTaxi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
			txtTaxi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
            lblTaxiCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
            txtTaxiCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});

			// Coordinates are stored as integers scaled by one million, so 1352000 becomes 1.352
			// degrees.
			animateTo(booking.latE6/1E6, booking.lngE6/1E6);

			txtAddress.setText(booking.address);

			Log.i("DEBUG", "pickupAt: " + booking.pickupAt);

			txtPickupAt.setText(booking.pickupAt);
			txtDest.setText(booking.dest);
		} else {
			// new booking
			String name = "";
            String phone = "";

			try{
				name = configurationManager.getName();
                phone = configurationManager.getPhone();
			}catch(Exception e){
				configurationManager.init(BookingActivity.this);

				try{
					name = configurationManager.getName();
                    phone = configurationManager.getPhone();
				}catch(Exception e2){}
			}

			if (name.equals("") || phone.equals("")) {
				txtUserInfo.setText("");
			}else{
				txtUserInfo.setText(name + ", " + phone);
			}
			// Unlike the stored-booking branch, tapping the contact field here opens the fresh
			// contact dialog, which also starts phone verification.
			txtUserInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    promptToEnterUserInfo();
				}
			});

			txtTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CustomDialogThreeOptions.Builder builderDialog = new CustomDialogThreeOptions.Builder(BookingActivity.this);
					builderDialog.setTitle("Current/Advance booking?")
							.setMessage("Click Now for Current booking or Later for Advance booking")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										dialog.dismiss();
									}catch (Exception e){}
								}
							})
							.setPositiveButton("Now", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
										dialog.dismiss();
										isAdvancedBooking = false;

										Calendar c = Calendar.getInstance();
										year = c.get(Calendar.YEAR);
										month = c.get(Calendar.MONTH);
										day = c.get(Calendar.DAY_OF_MONTH);
										hour = c.get(Calendar.HOUR_OF_DAY);
										minute = c.get(Calendar.MINUTE);

										SimpleDateFormat sdf;
										Date d = c.getTime();
										if (DateFormat.is24HourFormat(BookingActivity.this))
											sdf = new SimpleDateFormat("HH:mm");
										else
											sdf = new SimpleDateFormat("hh:mm a");

										if (btnTime != null)
											btnTime.setText(sdf.format(d));

										sdf = new SimpleDateFormat("E dd MMM");

										bookingYear = d.getYear() + 1900;

										if (btnDate != null)
											btnDate.setText(sdf.format(d));

                                        txtTime.setText("Now");

									}catch (Exception e){}
								}
							}).setNeutralButton("Later", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									try {
									dialog.dismiss();
									showDialog(0);
									}catch (Exception e){}
								}
					});

					try {
						CustomDialogThreeOptions alertDialogThreeOptions = builderDialog.create();

						alertDialogThreeOptions.show();
					}catch (Exception e) {}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					BookingActivity.this.finish();
				}
			});
			btnBooking.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Util.checkTnC(BookingActivity.this)) {
						BookingActivity.this.makeBooking();
					}
				}
			});

			TaxiCategory taxiCategory = APIManager.getInstance().getTaxiCategories(this).get(selectedTaxiTypeIndex);
			PaymentType paymentType = APIManager.getInstance().getPaymentTypes().get(selectedPaymentTypeIndex);
			// Converts the zero-based spinner position into a count, for example index 2 gives 3
			// taxis.
			int taxiNo = selectedTaxiNoIndex + 1;

			try{
				configurationManager.setPaymentTypeId(paymentType.getId());
				configurationManager.setTaxiCategoryId(taxiCategory.getId());
				configurationManager.setTaxiCount(taxiNo);
			}catch(Exception e){
				configurationManager.init(BookingActivity.this);

				try{
					configurationManager.setPaymentTypeId(paymentType.getId());
					configurationManager.setTaxiCategoryId(taxiCategory.getId());
					configurationManager.setTaxiCount(taxiNo);
				}catch(Exception e2){}
			}

			txtTaxi.setText(taxiCategory.getCategory());
            txtTaxiCount.setText(String.valueOf(taxiNo));

			lblTaxi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
			txtTaxi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
            lblTaxiCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});
            txtTaxiCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(3);
				}
			});

			// The receiver is created once and re-registered on every resume in this branch;
			// onPause unregisters it.
			if (listener == null) {
				listener = new NotificationListener();
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction("BROADCAST");
			registerReceiver(listener, filter);
		}

		// Redirects to the EditText when any of the prompt texts are clicked.
		lblAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtAddress.requestFocus();
			}
		});
		lblPickupAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtPickupAt.requestFocus();
			}
		});
		lblDest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtDest.requestFocus();
			}
		});
		// The two reads only matter if they throw, in which case the manager is initialised before
		// the dialog reads from it; their results are discarded.
		lblUserInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					configurationManager.getName();
					configurationManager.getPhone();
				}catch(Exception e){
					configurationManager.init(BookingActivity.this);

					try{
						configurationManager.getName();
						configurationManager.getPhone();
					}catch(Exception e2){}
				}

				promptToEnterUserInfo();
			}
		});
		lblTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		lblTaxi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(3);
			}
		});

		// Runs after the form has been filled, so a draft's data is already copied into the views
		// and settings before it is removed.
		bookingManager.clearIncompletedBooking();
	}

	/**
	 * Undoes onResume. The map pauses, location updates stop reaching this activity, and the
	 * receiver is unregistered. Unregistering a receiver that was never registered (the
	 * stored-booking branch registers none) throws, and that exception is swallowed.
	 */
	@Override
	protected void onPause() {
        mapView.onPause();
        locationManager.removeListener(this);
        Log.i("TEST", "TEST: Pause BookingActivity");

		if (listener != null){
			try {
				unregisterReceiver(listener);
			}catch (Exception e){}
		}

		super.onPause();
	}

    /**
     * Geocoding can block on I/O, so it runs on a new thread and posts the result to the UI
     * thread. Only the first match is used. Its postal code is preferred; without one, all address
     * lines are joined with no separator. The text is fully selected so typing replaces it. On
     * IOException the field keeps its current content.
     */
    private void updateAddress(Double lat, Double lng) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
					if (addresses != null && addresses.size() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StringBuilder sb = new StringBuilder();
								Address addr = addresses.get(0);
								if (addr.getPostalCode() != null && addr.getPostalCode().length() > 0) {
									sb.append(addr.getPostalCode());
								} else {
									for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
										sb.append(addr.getAddressLine(i));
									}
								}

								txtAddress.setText(sb.toString());
								txtAddress.setSelection(0, sb.length());
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onLocationSelected(Double lat, Double lng) {
		updateAddress(lat, lng);
	}

	@Override
	public void onLocationSelecting() {
		txtAddress.setText("");
	}

    @SuppressLint("MissingPermission")
    @Override
	public void onMapConnected(GoogleMap googleMap) {
		if (googleMap != null && googleMap.getUiSettings() != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
            boolean hasPermission = Util.hasLocationPermission(this);
            if (hasPermission) {
                googleMap.setMyLocationEnabled(true);
            }

			Location location = locationManager.getLocation();
			if (location != null) {
				animateTo(location.getLatitude(), location.getLongitude());
			}
		}
	}

    @Override
    public void onLocationUpdated(double lat, double lng) {
        if (mapView.getGoogleMap() != null) {
            animateTo(lat, lng);
            updateAddress(lat, lng);
            locationManager.removeListener(this);
        }
    }

	@TargetApi(9) @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 4: // Date
				// year, month and day are always assigned together, so they are all null or all
				// set.
				if (year == null && month == null && day == null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 30);
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					day = cal.get(Calendar.DAY_OF_MONTH);
				}
				((DatePickerDialog) dialog).updateDate(year, month, day);
				break;
			case 5: // Time
				if (hour == null && minute == null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 30);
					hour = cal.get(Calendar.HOUR_OF_DAY);
					minute = cal.get(Calendar.MINUTE);
				}
				((TimePickerDialog) dialog).updateTime(hour, minute);
				break;
			case 0:
				// fill in the default time when the buttons are still empty
				Date d = Calendar.getInstance().getTime();
				if (!txtTime.getText().toString().equalsIgnoreCase("Now")) {
					d = addMinutesToDate(30, d);
				}
				SimpleDateFormat sdf;
				if (DateFormat.is24HourFormat(this))
					sdf = new SimpleDateFormat("HH:mm");
				else
					sdf = new SimpleDateFormat("hh:mm a");
				if (btnTime.getText().toString().isEmpty())
					btnTime.setText(sdf.format(d));

				sdf = new SimpleDateFormat("E dd MMM");
				if (btnDate.getText().toString().isEmpty())
					btnDate.setText(sdf.format(d));
				break;
		}
	}

	/**
	 * Adds whole minutes in milliseconds; ONE_MINUTE_IN_MILLIS is a long, so the product cannot
	 * overflow int arithmetic. For 30 minutes that is 1,800,000 ms.
	 */
	private Date addMinutesToDate(int minutes, Date beforeTime){
		final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

		long curTimeInMs = beforeTime.getTime();
		Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
		return afterAddingMins;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		String name = "", phone = "";

		final Calendar c = Calendar.getInstance();
		switch (id) {
			case 0: // TIME
				LinearLayout weekLay = new LinearLayout(this);
				weekLay.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams weekLayParam = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dialog_min_width), LinearLayout.LayoutParams.WRAP_CONTENT);

				// default to 30 minutes from now
				c.add(Calendar.MINUTE, 30);
				Date d = c.getTime();
				year = d.getYear() + 1900;
				month = d.getMonth();
				day = d.getDate();
				hour = d.getHours();
				minute = d.getMinutes();

				SimpleDateFormat sdf;
				if (DateFormat.is24HourFormat(this))
					sdf = new SimpleDateFormat("HH:mm");
				else
					sdf = new SimpleDateFormat("hh:mm a");
				btnTime = new Button(this);
				btnTime.setText(sdf.format(d));
				// The time button opens picker 5 and the date button picker 4; their listeners
				// write back into the shared fields and these buttons.
				btnTime.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(5);
					}
				});
				weekLay.addView(btnTime, weekLayParam);

				sdf = new SimpleDateFormat("E dd MMM");
				btnDate = new Button(this);
				btnDate.setText(sdf.format(d));
				btnDate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(4);
					}
				});
				weekLay.addView(btnDate, weekLayParam);

				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle("Selection")
						.setContentView(weekLay)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									dialog.dismiss();
								}catch (Exception ex){}
							}
						})
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Rebuilds the chosen moment from the shared fields and checks it
								// against a window from now to two days ahead. Outside the window,
								// a past moment fails the 30-minute rule and one beyond two days
								// gets the date-limit prompt. Inside, a location restriction is
								// checked first, then the 30-minute rule. Each early return skips
								// dismiss, so the dialog stays open for correction.
								if (year != null && month != null && day != null && hour != null && minute != null) {
									final Calendar c = Calendar.getInstance();
									Date minDate = c.getTime();
									c.add(Calendar.DATE, 2);
									Date maxDate = c.getTime();

									// Calendar.set leaves seconds and milliseconds at the current
									// values; only the fields given are replaced.
									c.set(year, month, day, hour, minute);
									Date d = c.getTime();

									SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM");
									btnDate.setText(sdf.format(d));

									// the selected date is outside the allowed booking range
									if (d.before(minDate) || (d.after(maxDate))) {
										Calendar cal = Calendar.getInstance();
										cal.set(year, month, day, hour, minute);

										Calendar tempCaledar = Calendar.getInstance();
										tempCaledar.setTime(new Date());
										tempCaledar.add(Calendar.MINUTE, 30);

										if(tempCaledar.getTime().after(cal.getTime())){
											showTimeInvalid();
											return;
										}

										// A date more than two days ahead is refused too.
										if (d.after(maxDate)) {
											promptExceededBookingDateLimit();
											return;
										}

										if (DateFormat.is24HourFormat(BookingActivity.this))
											sdf = new SimpleDateFormat("HH:mm E dd MMM");
										else
											sdf = new SimpleDateFormat("hh:mm a E dd MMM");

										bookingYear = d.getYear() + 1900;

										txtTime.setText(sdf.format(d));
										isAdvancedBooking = true;
									}else{
										// within the allowed range
                                        if (requireAdvancedBooking(d)) {
                                            promptOnlyAdvancedBookingAvailable();
                                        }else {
                                            Calendar cal = Calendar.getInstance();
                                            cal.set(year, month, day, hour, minute);

                                            Calendar tempCaledar = Calendar.getInstance();
                                            tempCaledar.setTime(new Date());
                                            tempCaledar.add(Calendar.MINUTE, 30);

                                            // Example: at 10:00 a choice of 10:20 is before 10:30
                                            // and is refused, while 10:40 passes and is shown with
                                            // its date.
                                            if (tempCaledar.getTime().after(cal.getTime())) {
                                                showTimeInvalid();
                                                return;
                                            }

                                            if (DateFormat.is24HourFormat(BookingActivity.this))
                                                sdf = new SimpleDateFormat("HH:mm E dd MMM");
                                            else
                                                sdf = new SimpleDateFormat("hh:mm a E dd MMM");

                                            bookingYear = d.getYear() + 1900;
                                            txtTime.setText(sdf.format(d));
                                            isAdvancedBooking = true;
                                        }
									}

									// The shared fields are rewritten from the accepted moment so
									// the pickers reopen at what the label shows.
									year = bookingYear;
									month = d.getMonth();
									day = d.getDate();
									hour = d.getHours();
									minute = d.getMinutes();
								} else {
									// Fallback when any shared field is unset: the booking is
									// placed 30 minutes from now and marked advanced, with the
									// fields filled to match.
									final Calendar c = Calendar.getInstance();
									Date d = c.getTime();

									// default
									d = addMinutesToDate(30, d);

									SimpleDateFormat sdf = null;
									if (DateFormat.is24HourFormat(BookingActivity.this))
										sdf = new SimpleDateFormat("HH:mm E dd MMM");
									else
										sdf = new SimpleDateFormat("hh:mm a E dd MMM");

									txtTime.setText(sdf.format(d));
									bookingYear = d.getYear() + 1900;
									isAdvancedBooking = true;

									year = bookingYear;
									month = d.getMonth();
									day = d.getDate();
									hour = d.getHours();
									minute = d.getMinutes();
								}

								dialog.dismiss();
							}
						});

				dialog = builder.create();

				break;
			// Prefilled from saved settings, then overridden by the booking's name and phone when
			// the intent names a booking that still exists. Ok saves both to settings, updates the
			// contact label and starts the phone verification check.
			case 1: // User Info
					Bundle bundle = getIntent().getExtras();
					try{
						name = configurationManager.getName();
                        phone = configurationManager.getPhone();
					}catch(Exception e){
						configurationManager.init(BookingActivity.this);

						try{
							name = configurationManager.getName();
                            phone = configurationManager.getPhone();
						}catch(Exception e2){}
					}
					if (bundle != null && bundle.containsKey("id")) {
						// resume with a booking
						Long bookingId = bundle.getLong("id");

						Log.i("DEBUG", "DEBUG: booking.id=" + String.valueOf(bookingId));
						Booking booking = bookingManager.getBooking(bookingId);
						// clearIncompletedBooking deletes a draft, such as a favourite's, once the
						// form is filled from it; its name and phone are the saved settings then.
						if (booking != null) {
							name = booking.name;
							phone = booking.phone;
						}
					}
					LinearLayout layoutUser = new LinearLayout(this);
					layoutUser.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams paramUser = new LinearLayout.LayoutParams(getBaseContext().getResources().getDimensionPixelSize(R.dimen.dialog_min_width), LinearLayout.LayoutParams.WRAP_CONTENT);

					final EditText txtName = new EditText(this);
					txtName.setHint("Name");
					txtName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
					txtName.setText(name);
					layoutUser.addView(txtName, paramUser);

					final EditText txtPhone = new EditText(this);
					txtPhone.setHint("Phone Number");
					txtPhone.setText(phone);
					txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);

					layoutUser.addView(txtPhone, paramUser);

					builder = new CustomDialog.Builder(this);
					builder.setTitle("Contact")
							.setContentView(layoutUser)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Editable name = txtName.getText();
                                    Editable phone = txtPhone.getText();
									try{
										configurationManager.setName(name.toString());
                                        configurationManager.setPhone(phone.toString());
									}catch(Exception e){
										configurationManager.init(BookingActivity.this);

										try{
											configurationManager.setName(name.toString());
                                            configurationManager.setPhone(phone.toString());
										}catch(Exception e2){}
									}

                                    if (name.toString().equals("") || phone.toString().equals("")) {
										txtUserInfo.setText("");
									}else{
										txtUserInfo.setText(name.toString() + ", " + phone.toString());
									}

									try{
										dialog.dismiss();

                                        promptAboutToVerifyPinDialog();
									}catch(Exception ex){}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try{
										dialog.dismiss();
									}catch(Exception ex){}
								}
							});

                final Dialog dialogContact = builder.create();
                try {
                    // Forces the soft keyboard open when the name field gains focus; the
                    // requestFocus below triggers it.
                    txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dialogContact.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            }
                        }
                    });
                }catch(Exception e){}
                txtName.requestFocus();

                dialog = dialogContact;

				break;
            // Shown by loadConfirmBookingActivity when name or phone is empty; Ok leads into the
            // contact dialog (id 1).
            case 2: // Name Required
                builder = new CustomDialog.Builder(this);
                builder.setTitle("Missing required fields")
                        .setMessage("Please enter your mobile phone number")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showDialog(1);
                                try{
                                    dialog.dismiss();
                                }catch(Exception ex){}
                            }
                        });
                dialog = builder.create();
                break;
			// Taxi type spinner plus a count spinner holding 1 to 3. The spinner positions are
			// copied into the selected indexes only on Ok, so Cancel keeps the earlier choice even
			// though the spinners moved.
			case 3: // Taxi Type
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dialog_min_width), LinearLayout.LayoutParams.WRAP_CONTENT);

				// Taxi Type
				final Spinner spnTaxiType = new Spinner(this);
				TaxiCategoryAdapter taxiTypesAdapter = new TaxiCategoryAdapter(this, R.layout.custom_spinner_item, APIManager.getInstance().getTaxiCategories(this));
				spnTaxiType.setAdapter(taxiTypesAdapter);
				spnTaxiType.setSelection(selectedTaxiTypeIndex);

				layout.addView(spnTaxiType, params);

				spnTaxiType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Looks at the first three characters of the shown label. A label starting
						// with "MPV" in any case raises a fixed-rate notice, whose Cancel moves
						// the spinner back to the first category.
						String value = ((TextView) view).getText().toString().substring(0, 3);
						if (value.equalsIgnoreCase("MPV")) {
							CustomDialog.Builder builderTaxi = new CustomDialog.Builder(BookingActivity.this);
							builderTaxi.setTitle("Notice")
									.setMessage("For booking of SPACE 7-seater MPV for airport transfers, only fixed rates of $50 (Departure) / $55 (Arrival) apply")
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											spnTaxiType.setSelection(0);
											try {
												dialog.dismiss();
											}catch (Exception e){}
										}
									})
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											try {
												dialog.dismiss();
											}catch (Exception e){}
										}
									});

							try {
								CustomDialog alertDialogTaxi = builderTaxi.create();
								alertDialogTaxi.show();
							}catch (Exception e) {}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				final Spinner spnTaxiNo = new Spinner(this);
				ArrayAdapter<String> taxiNoAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item,
						new String[] { "1", "2", "3" });
				taxiNoAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
				spnTaxiNo.setAdapter(taxiNoAdapter);
				spnTaxiNo.setSelection(selectedTaxiNoIndex);

			
				layout.addView(spnTaxiNo, params);

				builder = new CustomDialog.Builder(this);

				builder.setTitle("Selection")
						.setContentView(layout)
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try{
											dialog.dismiss();
										}catch(Exception ex){}
									}
								})
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										selectedTaxiTypeIndex = spnTaxiType.getSelectedItemPosition();
										selectedTaxiNoIndex = spnTaxiNo.getSelectedItemPosition();

										// The category id and count written here are what
										// loadConfirmBookingActivity later reads back from
										// ConfigurationManager.
										TaxiCategory taxiCategory = APIManager.getInstance().getTaxiCategories(BookingActivity.this).get(selectedTaxiTypeIndex);
										APIManager.getInstance().getPaymentTypes().get(selectedPaymentTypeIndex);
										int taxiNo = selectedTaxiNoIndex + 1;

										try{
											configurationManager.setTaxiCategoryId(taxiCategory.getId());
											configurationManager.setTaxiCount(taxiNo);
										}catch(Exception e){
											configurationManager.init(BookingActivity.this);

											try{
												configurationManager.setTaxiCategoryId(taxiCategory.getId());
												configurationManager.setTaxiCount(taxiNo);
											}catch(Exception e2){}
										}

										txtTaxi.setText(taxiCategory.getCategory());
                                        txtTaxiCount.setText(String.valueOf(taxiNo));

										try{
											dialog.dismiss();
										}catch(Exception ex){}
									}
								}
						);

				Dialog taxiDialog = builder.create();

				dialog = taxiDialog;
				break;
			case 4:
				if (year == null && month == null && day == null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 30);
					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH);
					day = cal.get(Calendar.DAY_OF_MONTH);
				}
				// Opens at the shared date, or at 30 minutes from now when unset; results go to
				// mDateSetListener.
				dialog = new DatePickerDialog(this, mDateSetListener, year,month,day);
				break;
			case 5:
				if (hour == null && minute == null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 30);
					hour = cal.get(Calendar.HOUR_OF_DAY);
					minute = cal.get(Calendar.MINUTE);
				}
				// Uses the device's 12- or 24-hour setting; results go to mTimeSetListener.
				dialog = new TimePickerDialog(this, mTimeSetListener, hour,
						minute, DateFormat.is24HourFormat(this));
				break;
		}

		return dialog;

	}

	// Make Booking
	private void makeBooking() {

		// The shared voucher value is reset first; it is set to the field's text only after the
		// phone number is accepted below.
		APIManager.voucherNumber = "";

		// Runs first: a rejected voucher stops the booking before any other check.
		if (!checkIfVoucherNumberValidOrEmpty()) {
			return;
		}
		String query = txtDest.getText().toString().trim();
		// The destination lookup happens before the phone check; its result decides validity later
		// in this method.
		Destination destObj = APIManager.getInstance().getDestination(query);
		if(isFinishing() ){
			return;
		}

        String phone = "";

		try{
            phone = configurationManager.getPhone();
		}catch(Exception e){
			configurationManager.init(BookingActivity.this);

			try{
                phone = configurationManager.getPhone();
			}catch(Exception e2){}
		}

        // check the phone number validity first
        if (ValidateUtils.isValidMobileNumber(phone)) {

			APIManager.voucherNumber = txtVoucherNumber.getText().toString();
            // check if the destination is empty
            if (Util.isEmpty(txtDest)) {
                promptEmptyDestination();
            } else {
                // check if the destination is valid
                if (query.length() >= 6 && (destObj != null && destObj.getResults() != null && !(destObj.getResults().isEmpty()))) {
                    String addr = ((TextView) findViewById(R.id.txtAddress)).getText().toString();
                    if (addr.equals("")) {
                        showNoAddressRefFound();
                    } else {
                        pDialog = CustomProgressDialog.show(this, "Loading..");
                        // getAddressRef runs off the main thread; its list travels in a Message to
                        // getAddressRefHandler, which handles it on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.obj = APIManager.getInstance().getAddressRef(addr);
                                getAddressRefHandler.sendMessage(msg);
                            }
                        }).start();
                    }
                } else {
                    // An unmatched destination is not final: the prompt lets the user keep the
                    // typed text and continue.
                    promptInvalidDestination(txtDest.getText().toString());
                }

            }
        }else{
            promptInvalidPhoneNumber();
        }
		
	}


	/**
	 * An empty field passes. A non-empty voucher is valid only when the check returns a model with
	 * status 0. A null model fails without a message, and a non-zero status shows an attempt
	 * message. Every failure clears the field.
	 */
	private boolean checkIfVoucherNumberValidOrEmpty() {
		String voucherNumber = txtVoucherNumber.getText().toString();
		if (voucherNumber.length() > 0) {
			if (!vNumber.equals(voucherNumber)) {
				voucherNumberTryCount = 1;   // first try
			} else {
				voucherNumberTryCount++;
			}
			vNumber = voucherNumber;

			ValidateVoucherModel model = APIManager.getInstance().checkVoucherNumber(voucherNumber);
			if (model != null && model.getStatus() == 0) {
				return true;
			} else {
				if (model != null) {

					String errorMessage = getString(R.string.err_voucher_number_attempt);
					if(voucherNumberTryCount >= 3){
						errorMessage = getString(R.string.err_voucher_number_attempt_max);
					}

					showInvalidVoucherNumber(errorMessage);
				}
				txtVoucherNumber.setText("");
				return false;
			}
		} else {
			return true;
		}
	}

	private void showAddressSelectDialog(ArrayList<APIManager.AddressRef> addressList) {
		try {
			AddressSelectDialog dialog = new AddressSelectDialog(this, addressSelectedListener, addressList);
			dialog.show();
		}catch (Exception e){}
	}

	/**
	 * Requires a verified phone number, otherwise it opens the verification menu. Taxi type,
	 * payment type and count come from settings. The time label is parsed with the same pattern
	 * that wrote it, and the year comes from bookingYear. A label that does not parse, such as
	 * "Now", becomes the current instant. A new booking id is kept in currentBookingId and opens
	 * the confirm screen. A null id shows the invalid-address alert.
	 */
	private void loadConfirmBookingActivity(APIManager.AddressRef addressRef) {

		String time = txtTime.getText().toString();
        int latE6 = addressRef.getLatE6();
        int lngE6 = addressRef.getLngE6();

		Log.d("booking", String.valueOf(bookingYear));

		try{
	        String name = configurationManager.getName();
	        String phone = configurationManager.getPhone();

            boolean verified = phonePreferences.getBoolean(phone, false);
            if (!verified) {
                promptPhoneVerification(phone);
                return;
            }

        	int taxiTypeId = configurationManager.getTaxiCategoryId();
        	int paymentTypeId = configurationManager.getPaymentTypeId();
        	int taxiNo = configurationManager.getTaxiCount();

			String pickupAt = txtPickupAt.getText().toString();
			String dest = txtDest.getText().toString();

			Date d;
			SimpleDateFormat sdf;
			if (DateFormat.is24HourFormat(this))
				sdf = new SimpleDateFormat("HH:mm E dd MMM");
			else
				sdf = new SimpleDateFormat("hh:mm a E dd MMM");
			try {
				d = sdf.parse(time);
				// Date.setYear also counts from 1900, mirroring how bookingYear was computed.
				d.setYear(bookingYear - 1900);
				Log.d("API booking date", d.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				d = Calendar.getInstance().getTime();
			}

            // With "Now" the interval is about 0 seconds, so the result rests on
            // WidgetHomeActivity.userOutsideSingapore.
            if (requireAdvancedBooking(d)) {
                promptOnlyAdvancedBookingAvailable();
            }else {
                if (!"".equals(name) && !"".equals(phone)) {
                    long unixTime = DateTimeUtil.unixTimestampFromDate(d);
                    Long bookingId = bookingManager.createBooking(unixTime, addressRef.getAddressRefId(), addressRef.getAddress(), name, phone, taxiTypeId, paymentTypeId, pickupAt, dest, taxiNo, latE6, lngE6, isAdvancedBooking);
                    if (bookingId != null) {
                        Booking booking = bookingManager.getBooking(bookingId);
                        currentBookingId = bookingId;

                        Log.i("TEST", "TEST: Created new booking " + booking.toString());

                        Intent intent = new Intent(this, ConfirmBookingActivity.class);
                        intent.putExtra("id", bookingId);
                        startActivityForResult(intent, RQ_CONFIRM_BOOKING);
                    } else {
                        showNoAddressRefFound();
                    }
                } else {
                    showDialog(2);
                }
            }
        }catch(Exception e){
        	// Second attempt after initialising settings. It differs from the first: an unverified
        	// number goes to contact entry, and the label is parsed with a fixed 12-hour pattern
        	// plus the current year appended, instead of bookingYear.
        	configurationManager.init(BookingActivity.this);

			try{
		        String name = configurationManager.getName();
		        String phone = configurationManager.getPhone();

                boolean verified = phonePreferences.getBoolean(phone, false);
                if (!verified) {
                	promptToEnterUserInfo();
                    return;
                }

	        	int taxiTypeId = configurationManager.getTaxiCategoryId();
	        	int paymentTypeId = configurationManager.getPaymentTypeId();
	        	int taxiNo = configurationManager.getTaxiCount();

				String pickupAt = txtPickupAt.getText().toString();
				String dest = txtDest.getText().toString();

				Date d;
				SimpleDateFormat sdf;
				sdf = new SimpleDateFormat("hh:mm a E dd MMM yyyy");
				SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
				try {
					d = sdf.parse(time + " " + sdfYear.format(Calendar.getInstance().getTime()));
				} catch (ParseException e1) {
					e1.printStackTrace();
					d = Calendar.getInstance().getTime();
				}

	            if (requireAdvancedBooking(d)) {
	                promptOnlyAdvancedBookingAvailable();
	            }else {
	                if (!"".equals(name) && !"".equals(phone)) {
	                    long unixTime = DateTimeUtil.unixTimestampFromDate(d);
	                    Long bookingId = bookingManager.createBooking(unixTime, addressRef.getAddressRefId(), addressRef.getAddress(), name, phone, taxiTypeId, paymentTypeId, pickupAt, dest, taxiNo, latE6, lngE6, isAdvancedBooking);
	                    if (bookingId != null) {
	                        Booking booking = bookingManager.getBooking(bookingId);
	                        currentBookingId = bookingId;

	                        Log.i("TEST", "TEST: Created new booking " + booking.toString());

	                        Intent intent = new Intent(this, ConfirmBookingActivity.class);
	                        intent.putExtra("id", bookingId);
	                        startActivityForResult(intent, RQ_CONFIRM_BOOKING);

	                    } else {
	                        showNoAddressRefFound();
	                    }
	                } else {
	                    showDialog(2);
	                }
	            }
	        }catch(Exception e2){}
        }
	}

	private void showTimeInvalid() {
		// Posting to the main-thread handler lets this be called from any thread; the alert
		// appears after the current callback returns, and its Ok button only closes it.
		handler.post(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
				builder.setMessage("Time must be at least 30 minutes from now")
						.setTitle("Invalid Time Entered")
						.setCancelable(true)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});

				AlertDialog alert = builder.create();
				try {
					alert.show();
				}catch (Exception e){}
			}
		});
	}


	/**
	 * Used both for lookups with no match and for an empty pickup field or a failed createBooking.
	 */
	private void showNoAddressRefFound() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
				builder.setMessage("Invalid pickup point, please try again with another location")
						.setTitle("Invalid Address Entered")
						.setCancelable(true)
						.setPositiveButton("Exit",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});

				AlertDialog alert = builder.create();
				try {
					alert.show();
				}catch (Exception e){}
			}
		});
	}

	/**
	 * Shown when the address lookup returns nothing and APIManager.checkStatus() fails.
	 */
	private void showNoInternetConnection() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
				builder.setMessage("No internet connection detected, please try again later.")
						.setCancelable(true)
						.setPositiveButton("Exit",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * The message passed in depends on voucherNumberTryCount, switching once three tries of the
	 * same text are reached.
	 */
	private void showInvalidVoucherNumber(String message){
		try{
			CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
			b.setTitle("Invalid Voucher Number")
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
								}
							});

			CustomDialog alertDialog = b.create();

			alertDialog.show();
		}catch(Exception ex){}
	}
	
	/**
	 * Shown when requireAdvancedBooking is true, that is, a booking within 30 minutes while the
	 * location flag is set.
	 */
	private void promptOnlyAdvancedBookingAvailable() {
        try {
            CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
            b.setTitle("Taxi booking not allowed")
                    .setMessage("You are currently not in Singapore")
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });

            CustomDialog alertDialog = b.create();

            alertDialog.show();
        } catch (Exception ex) {
        }
    }
	
	/**
	 * Shown by the date picker and the "Selection" dialog when the chosen date lies more than two
	 * days after now.
	 */
	private void promptExceededBookingDateLimit() {
		try{
			CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
			b.setTitle("Exceeded Booking Date Limit")
					.setMessage("Booking is only available for booking within 3 days")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
								}
							});

			CustomDialog alertDialog = b.create();

			alertDialog.show();
		}catch(Exception ex){}
	}
	
	/**
	 * Enter reopens contact entry, where the phone field accepts at most eight characters.
	 */
	private void promptInvalidPhoneNumber() {
		try{
			CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
			b.setTitle("Invalid Phone Number")
					.setMessage("Please enter a valid 8 digit mobile number")
					.setPositiveButton("Enter",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
                                    promptToEnterUserInfo();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
								}
							});

			CustomDialog alertDialog = b.create();

			alertDialog.show();
		}catch(Exception ex){}
	}

	private void promptEmptyDestination() {
		try{
			CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
			b.setTitle("Missing Destination")
					.setMessage("Please enter destination for higher chance of getting a taxi")
					.setPositiveButton("Dismiss",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
									txtDest.requestFocus();
								}
							});
			CustomDialog alertDialog = b.create();
			alertDialog.show();
		}catch(Exception ex){}
	}

	/**
	 * The "Use" choice sits on the negative button and runs the same address lookup as
	 * makeBooking, skipping the destination check; "Cancel" sits on the positive button and
	 * returns focus to the destination field.
	 */
	private void promptInvalidDestination(String input) {
		try{
			CustomDialog.Builder b = new CustomDialog.Builder(BookingActivity.this);
			b.setTitle("Destination is not valid")
					.setMessage("do you want to use '" + input + "' as your destination")
					.setNegativeButton("Use '" + input + "'",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
													int id) {
									final String addr = ((TextView) findViewById(R.id.txtAddress)).getText().toString();
									if (addr.equals("")) {
										showNoAddressRefFound();
									} else {
										pDialog = CustomProgressDialog.show(BookingActivity.this, "Loading..");
										new Thread(new Runnable() {
											@Override
											public void run() {
												Message msg = new Message();
												msg.obj = APIManager.getInstance().getAddressRef(addr);
												getAddressRefHandler.sendMessage(msg);
											}
										}).start();
									}

									dialog.dismiss();
								}
							})
					.setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
									txtDest.requestFocus();
								}
							});

			CustomDialog alertDialog = b.create();
			alertDialog.show();
		}catch(Exception ex){}
	}

	/**
	 * A booking more than 30 minutes ahead is never blocked here; for anything sooner, the static
	 * flag from WidgetHomeActivity decides.
	 */
	private boolean requireAdvancedBooking(Date bookingDate) {
        if (isAdvancedBooking(bookingDate)) {
            return false;
        } else {
			return WidgetHomeActivity.userOutsideSingapore;
        }
    }

    /**
     * Unix timestamps count seconds, so 1800 is 30 minutes. Example: 31 minutes ahead gives 1860
     * and returns true, while exactly 30 minutes gives 1800 and returns false.
     */
    private boolean isAdvancedBooking(Date bookingDate) {
        long bookingUnixTimeStamp = DateTimeUtil.unixTimestampFromDate(bookingDate);
        Date now = new Date();
        long unixTimeStampNow = DateTimeUtil.unixTimestampFromDate(now);
        long interval = bookingUnixTimeStamp - unixTimeStampNow;
        Log.d("interval", String.valueOf(interval));
        return interval > 1800;
    }

    /**
     * clear() removes every previously verified number, so verifying a new number makes the old
     * one unverified again; commit writes synchronously.
     */
    private void setVerifiedPhonePref(String number) {
        SharedPreferences.Editor editor = phonePreferences.edit();
        editor.clear();
        editor.putBoolean(number, true);
		editor.commit();
    }

	/**
	 * Built fresh on every call, unlike the cached dialog 1, so it always shows the current saved
	 * name and phone. The phone field is limited to eight characters by the length filter. Ok
	 * saves both, updates the contact label and runs the verification check.
	 */
	private void promptToEnterUserInfo() {
		LinearLayout layoutUser = new LinearLayout(this);
		layoutUser.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramUser = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dialog_min_width), LinearLayout.LayoutParams.WRAP_CONTENT);

		final EditText txtName = new EditText(this);
		txtName.setHint("Name");
		txtName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		try {
			txtName.setText(configurationManager.getName());
		}catch(Exception e){
			configurationManager.init(BookingActivity.this);

			try {
				txtName.setText(configurationManager.getName());
			}catch(Exception e2){}
		}

		layoutUser.addView(txtName, paramUser);

		final EditText txtPhone = new EditText(this);
		txtPhone.setHint("Phone Number");

		try {
			txtPhone.setText(configurationManager.getPhone());
		}catch(Exception e){
			configurationManager.init(BookingActivity.this);

			try {
				txtPhone.setText(configurationManager.getPhone());
			}catch(Exception e2){}
		}

		txtPhone.setInputType(InputType.TYPE_CLASS_PHONE);

		InputFilter[] myFilters = new InputFilter[1];
		myFilters[0] = new InputFilter.LengthFilter(8);
		txtPhone.setFilters(myFilters);

		layoutUser.addView(txtPhone, paramUser);

		CustomDialog.Builder builderContact = new CustomDialog.Builder(this);
		builderContact.setTitle("Contact")
				.setContentView(layoutUser)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try{
							dialog.dismiss();
						}catch(Exception ex){}
					}
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Editable name = txtName.getText();
						Editable phone = txtPhone.getText();
						try{
							configurationManager.setName(name.toString());
							configurationManager.setPhone(phone.toString());
						}catch(Exception e){
							configurationManager.init(BookingActivity.this);

							try{
								configurationManager.setName(name.toString());
								configurationManager.setPhone(phone.toString());
							}catch(Exception e2){}
						}

						if (name.toString().equals("") || phone.toString().equals("")) {
							txtUserInfo.setText("");
						}else{
							txtUserInfo.setText(name.toString() + ", " + phone.toString());
						}

						try{
							dialog.dismiss();
                            promptAboutToVerifyPinDialog();
						}catch(Exception ex){}
					}
				});

		try {
			// The focus listener is attached after show so it can reach the dialog's window when
			// forcing the keyboard open.
			final Dialog show = builderContact.create();
			show.show();

			txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus) {
			    	    show.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			        }
			    }
			});
		}catch (Exception e){}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_CONFIRM_BOOKING && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    // MAP
    private void animateTo(double lat, double lng) {
        if (mapView.getGoogleMap() != null) {
            mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17f));
        }
    }

	/**
	 * Shared booking time pieces. They are null until first set and are written by dialog 0, the
	 * "Now" option and both pickers. month is zero-based, as in Calendar.
	 */
	private Integer year;
	private Integer month;
	private Integer day;
	private Integer hour;
	private Integer minute;
	/**
	 * Buttons inside the "Selection" dialog; they are null until dialog 0 has been created.
	 */
	private Button btnDate;
	private Button btnTime;

	/**
	 * Acts only when the picker is shown. Missing hour and minute take the current time, but the
	 * comparison uses the current clock time on the picked date. The range runs from now to two
	 * days ahead: picking yesterday is refused, picking exactly two days ahead equals the limit
	 * and passes, and three days is refused. A refused date resets the fields and button to today.
	 */
	private final DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {


				@Override
                public void onDateSet(DatePicker view, int yearIn, int monthOfYear, int dayOfMonth) {
					if (view.isShown()) {
						year = yearIn;
						month = monthOfYear;
						day = dayOfMonth;

						final Calendar c = Calendar.getInstance();

						if( hour == null )
							hour = c.get(Calendar.HOUR_OF_DAY);
						if( minute == null )
							minute = c.get(Calendar.MINUTE);

						Date minDate = c.getTime();
						c.add(Calendar.DATE, 2);
						Date maxDate = c.getTime();

						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DATE, day);
						Date d = c.getTime();

						SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM");
						btnDate.setText(sdf.format(d));

                        // the selected date is outside the allowed booking range
						if (d.before(minDate) || (d.after(maxDate))) {
                            promptExceededBookingDateLimit();

							btnDate.setText(sdf.format(minDate));
							final Calendar ca = Calendar.getInstance();
                            year = ca.get(Calendar.YEAR);
                            month = ca.get(Calendar.MONTH);
                            day = ca.get(Calendar.DAY_OF_MONTH);
						}
					}
				}
			};

	/**
	 * Fills any missing date field with today, then builds the candidate from the date fields and
	 * the picked time. A time less than 30 minutes ahead shows the invalid-time alert, and the
	 * button keeps its old text even though hour and minute were already stored. Example: at
	 * 14:00, picking 14:20 today is refused because 14:30 is later.
	 */
	private final TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
					view.setIs24HourView(DateFormat.is24HourFormat(BookingActivity.this));

					hour = hourOfDay;
					minute = minuteOfHour;

					final Calendar c = Calendar.getInstance();

					if( year == null )
						year = c.get(Calendar.YEAR);
					if( month == null )
						month = c.get(Calendar.MONTH);
					if( day == null )
						day = c.get(Calendar.DAY_OF_MONTH);

					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.MINUTE, minute);

					c.set(year, month, day);

					Calendar tempCaledar = Calendar.getInstance();
					tempCaledar.setTime(new Date());
					tempCaledar.add(Calendar.MINUTE, 30);

					if(tempCaledar.getTime().after(c.getTime())){
						showTimeInvalid();
						return;
					}

					SimpleDateFormat sdf;
					if (DateFormat.is24HourFormat(BookingActivity.this))
						sdf = new SimpleDateFormat("HH:mm");
					else
						sdf = new SimpleDateFormat("hh:mm a");
					btnTime.setText(sdf.format(c.getTime()));
				}
			};
}
