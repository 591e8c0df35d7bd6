/*
 * List adapter for the home screen's current bookings, taken from BookingManager and shown with
 * the last element of that list on top. Each row's layout and actions depend on the BookingStatus
 * mapped from its stored job status. Failed rows offer rebooking, booked or completed rows show
 * pickup time and taxi number with an optional cancel button, in-progress rows offer cancelling,
 * and other rows show only elapsed time. Rebook and cancel run the manager call on a new thread,
 * clear the row's action area, and ask the activity to refresh its current and previous booking
 * lists. The list changes only when update() is called.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buuuk.ivan.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BookingAdapter extends BaseAdapter {

    private static final int TIMEOUT_IN_SECONDS_TO_SHOW_CANCEL_BUTTON_FOR_CURRENT = 30;
    /**
     * Advanced bookings lose the cancel button once pickup is under 120 seconds away. For example,
     * pickup 90 s from now gives 90 < 120, so the button is hidden, while 300 s keeps it. A pickup
     * time already past gives a negative value, which also hides it.
     */
    private static final int TIMEOUT_IN_SECONDS_TO_REMOVE_CANCEL_BUTTON_BEFORE_PICKUP_TIME = 120;

	/**
	 * Replaced as a whole by update() with whatever list the manager returns.
	 */
	private ArrayList<Booking> bookingList = new ArrayList<Booking>();
	
	private BookingManager bookingManager = BookingManager.getInstance();
	private WidgetHomeActivity homeActivity;
	
	public BookingAdapter(WidgetHomeActivity homeActivity) {
		this.homeActivity = homeActivity;
		// Loads the list at once so getCount is correct for the first layout pass.
		this.update();
	}
	
	@Override
	public int getCount() {
		return this.bookingList.size();
	}
	 
	@Override
	public Object getItem(int position) {
		// getItem and getItemId index bookingList by position as given, without the reversal that
		// getView applies.
		return this.bookingList.get(position);
	}
	 
	@Override
	public long getItemId(int position) {
		return this.bookingList.get(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the list backwards so the last element shows first. With 3 bookings, position 0
        // maps to index 2 and position 2 maps to index 0.
        final int index = this.bookingList.size() - 1 - position;
        final Booking booking = this.bookingList.get(index);

        // convertView is never reused, and a fresh row is inflated on each call, because the
        // layout differs by status.
        LayoutInflater inflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout container = null;

        // Failed, Cancelled, and Booked or Completed each have a layout; any other mapped status
        // gets the pending layout.
        if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Failed) {
            container = (RelativeLayout)inflater.inflate(R.layout.booking_item_failed, parent, false);
        } else if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Cancelled) {
            container = (RelativeLayout)inflater.inflate(R.layout.booking_item_canceled, parent, false);
        } else if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Booked
                || BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Completed) {
            container = (RelativeLayout)inflater.inflate(R.layout.booking_item_success, parent, false);
        } else {
            container = (RelativeLayout)inflater.inflate(R.layout.booking_item_pending, parent, false);
        }

        // Only the top row gets the rounded-top background.
        if (position == 0) {
            container.setBackgroundResource(R.drawable.gray_round_top_bar_item);
        } else { 
            container.setBackgroundResource(R.drawable.gray_bar_item);
        }
        
        TextView address = (TextView)container.findViewById(R.id.bookingitem_address);
        address.setText(booking.address);

        TextView timestamp = (TextView)container.findViewById(R.id.bookingitem_timestamp);

        final RelativeLayout actionContainer = (RelativeLayout) container.findViewById(R.id.bookingitem_action_container);

        if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Failed) {
        	// Elapsed whole minutes since createdTime, with both values in seconds and the
        	// division truncating. For example, 59 s gives 0 and shows "a moment ago", while 119 s
        	// gives 1 and shows "1 mins ago".
        	long prevTimestamp = System.currentTimeMillis()/1000;
        	int mins = (int)((prevTimestamp - booking.createdTime)/60);
        	if (mins == 0) {
        		timestamp.setText("a moment ago");	
        	} else {
        		timestamp.setText(String.valueOf(mins) + " mins ago");
        	}
        	final Button rebook = (Button) container.findViewById(R.id.rebook_button);
			rebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
        			// Clearing the action area at once removes the buttons, so a second tap cannot
        			// fire the same request while it is still in flight.
        			homeActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        	actionContainer.removeAllViews();
                        }
                    });
					rebook(booking.getID());
				}
			});	
        } else if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Booked || BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Completed) {
            Date pickupTime = DateTimeUtil.dateFromUnixTimestamp(booking.pickupTime);
            // Uses the device's default locale and timezone, giving text such as "03:05 PM Tue 12
            // Mar" with no year.
            SimpleDateFormat sdfTargetFormat = new SimpleDateFormat("hh:mm a E dd MMM");

            timestamp.setText("Pickup Time: " + sdfTargetFormat.format(pickupTime));

            TextView status = (TextView)container.findViewById(R.id.bookingitem_status);
            status.setText("Taxi number: " + booking.taxiNumber);

            Button cancelButton = (Button)container.findViewById(R.id.cancel_button);

            // Seconds left until pickup. Both sides are Unix seconds, so the value turns negative
            // once pickup time has passed.
            long actualTimeToPickupInSeconds = booking.pickupTime - DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());
            // Non-advanced bookings always keep the cancel button, whatever the pickup time.
            if (booking.isAdvancedBooking() && actualTimeToPickupInSeconds < TIMEOUT_IN_SECONDS_TO_REMOVE_CANCEL_BUTTON_BEFORE_PICKUP_TIME) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        homeActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                actionContainer.removeAllViews();
                            }
                        });
                        cancel(booking.getID());
                    }
                });
            }
        } else if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Cancelled) {
			long prevTimestamp = System.currentTimeMillis()/1000;
        	int mins = (int)((prevTimestamp - booking.createdTime)/60);
        	if (mins == 0) {
        		timestamp.setText("a moment ago");
        	} else {
        		timestamp.setText(String.valueOf(mins) + " mins ago");
        	}
				
		} else if (BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status) == BookingManager.BookingStatus.Booking && booking.status != 1) {
        	final Button cancel = (Button) container.findViewById(R.id.cancel_button);
        	long prevTimestamp = System.currentTimeMillis()/1000;
        	int mins = (int)((prevTimestamp - booking.createdTime)/60);
        	if (mins == 0) {
        		timestamp.setText("a moment ago");	
        	} else {
        		timestamp.setText(String.valueOf(mins) + " mins ago");
        	}
    		cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					homeActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        	actionContainer.removeAllViews();
                        }
                    });
					
					cancel(booking.getID()); 
				}
			});
    		
        } else {
        	
        	// Only statuses not matched above reach this branch, and they always get the pending
        	// layout.
        	long prevTimestamp = System.currentTimeMillis()/1000;
        	int mins = (int)((prevTimestamp - booking.createdTime)/60);
        	if (mins == 0) { 
        		timestamp.setText("a moment ago");
        	} else {
        		timestamp.setText(String.valueOf(mins) + " mins ago");
        	}  		
        	
        	Button cancel = (Button) container.findViewById(R.id.cancel_button);
        	// The button is hidden rather than wired, so these rows carry no action.
        	if (cancel != null) { 
        		cancel.setVisibility(TextView.GONE);
        	}
        }

		Log.i("DEBUG", "Got BookingItemView for " + String.valueOf(booking.getID()));

		return container;
	}

	public void update() {
		// Swaps in the manager's current list. The view only redraws if the caller then notifies
		// it of the change.
		this.bookingList = this.bookingManager.getCurrentBookings();
	}

	/**
	 * Scans the whole snapshot without stopping early, and returns true if any booking has the
	 * given ID.
	 */
	public boolean hasBooking(Long id) {
		boolean result = false;
		for (Booking b : this.bookingList) {
			if (b.getID() == id) {
				result = true;
			}
		}
		return result;
	}
	
	private void rebook(final Long id) {
		// The resubmission runs off the UI thread. The two refresh calls below run straight away,
		// not after it finishes, so the lists may still show the old state.
		new Thread(new Runnable() {
            public void run() {
            	bookingManager.resubmitBooking(id, null);
            }
        }).start();
		homeActivity.updateCurrentBookingsUI();
		homeActivity.updatePreviousBookingsUI();
	}
	
	private void cancel(final Long id) {
		new Thread(new Runnable() {
            public void run() {
	        	// If cancelling fails, the prompt is posted to the UI thread because this code
	        	// runs on the worker thread.
	        	boolean canceled = bookingManager.cancelBooking(id, null);

	        	if (!canceled) {
                    homeActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            homeActivity.promptCancellationUnsuccessful();
                        }
                    });
                }
            }
        }).start();
		// As with rebook, the lists refresh at once without waiting for the cancel result.
		homeActivity.updateCurrentBookingsUI();
		homeActivity.updatePreviousBookingsUI();
	}
	
}
