/*
 * Shows the bookings returned by the BookingManager singleton as list rows built in code. Each row
 * shows the booking address on the left, a right-hand column with a date label and an optional
 * status line, and a plus image at the right edge. The list is a snapshot taken by update(), which
 * the constructor runs once. The first time a row is built, its background, plus image, address
 * view and empty status column are added. After that the row is reused as is, and only the status
 * column is emptied and refilled on each getView call.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buuuk.ivan.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PreviousBookingAdapter extends BaseAdapter
{
	private Context context;
	
	/**
	 * update() replaces this reference wholesale with whatever list getPreviousBookings returns,
	 * so the empty list here is overwritten before first use.
	 */
	private ArrayList<Booking> previousBookingList = new ArrayList<Booking>();
	private BookingManager bookingManager = BookingManager.getInstance();
	
	public PreviousBookingAdapter(Context context)
	{
		this.context = context;
		update();
	}
	
	public int getCount()
	{
		return previousBookingList.size();
	}

	public Object getItem(int position)
	{
		return previousBookingList.get(position);
	}

	public long getItemId(int position)
	{
		return previousBookingList.get(position).getID();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Booking booking = previousBookingList.get(position);		
		Resources resources = context.getResources();
	
		RelativeLayout container = null;
		
		// A recycled row already has the children added in the else branch, so only its content is
		// refreshed. This assumes convertView is a RelativeLayout made by this method.
		if(convertView != null)
		{
			container = (RelativeLayout) convertView;
		}
		else
		{
			container = new RelativeLayout(context);
			container.setBackgroundResource(R.drawable.previousbookingitem_background);
			
			ImageView plus = new ImageView(context);
			plus.setId(R.id.previousbookingitem_plus);
			plus.setImageResource(R.drawable.plus);
			RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams((int)resources.getDimension(R.dimen.plus_button_size), (int)resources.getDimension(R.dimen.plus_button_size));
			plusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// These margins are raw pixels, not density-scaled units.
			plusParams.setMargins(15, 15, 15, 15);
			container.addView(plus, plusParams);
			
			RelativeLayout statusContainer = new RelativeLayout(context);
			statusContainer.setId(R.id.previousbookingitem_status_container);
			statusContainer.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
			RelativeLayout.LayoutParams statusContainerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statusContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
			statusContainerParams.addRule(RelativeLayout.ALIGN_RIGHT);
			// The status column sits left of the plus, and the address sits left of the status
			// column. This gives the address whatever width is left, and it is ellipsized at its
			// end when too long.
			statusContainerParams.addRule(RelativeLayout.LEFT_OF, R.id.previousbookingitem_plus);
			statusContainerParams.setMargins(15, 0, 0, 15);
			container.addView(statusContainer, statusContainerParams);

			TextView address = new TextView(context);
			address.setId(R.id.previousbookingitem_address);
			address.setTextColor(Color.DKGRAY);
			address.setSingleLine();
			address.setEllipsize(TextUtils.TruncateAt.END);
			address.setTypeface(Typeface.DEFAULT_BOLD);
			address.setGravity(Gravity.FILL_VERTICAL);
			RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)resources.getDimension(R.dimen.previousbookingitem_height));
			addressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addressParams.addRule(RelativeLayout.LEFT_OF, R.id.previousbookingitem_status_container);
			addressParams.setMargins(15, 15, 15, 15);
			container.addView(address, addressParams);
		}
		
		

		// Children are found through the ids set above, which work the same on fresh and recycled
		// rows.
		RelativeLayout statusContainer = (RelativeLayout)container.findViewById(R.id.previousbookingitem_status_container);
		// The status column's children depend on the booking bound now, so it is cleared first.
		// Without this, a recycled row would stack date and status views from earlier bookings.
		statusContainer.removeAllViews();
		
			// The date label is rebuilt for every bind. Its text is set further down, after the
			// date is computed.
			TextView time = new TextView(context);
			time.setId(R.id.previousbookingitem_timestamp);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.booking_time_text_size));
			time.setTextColor(Color.GRAY);
			time.setSingleLine();
			time.setGravity(Gravity.FILL);
			RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			timeParams.addRule(RelativeLayout.ALIGN_RIGHT);
			statusContainer.addView(time, timeParams);
							
			// Only Cancelled and Completed get a second line. Cancelled shows its status text in the
			// no_available colour, and Completed shows the taxi number in the successful-booking
			// colour.
			int status = BookingManager.JobStatus.getBookingStatusFromJobStatus(booking.status);		
			if(BookingManager.BookingStatus.Completed == status || BookingManager.BookingStatus.Cancelled == status)
			{
				TextView taxi = new TextView(context);
				taxi.setId(R.id.previousbookingitem_status);
				taxi.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.booking_time_text_size));
				// This red is always replaced below by one of the two branch colours.
				taxi.setTextColor(Color.RED);
				taxi.setSingleLine();
				taxi.setGravity(Gravity.FILL);
				RelativeLayout.LayoutParams taxiParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				taxiParams.addRule(RelativeLayout.ALIGN_RIGHT);
				// Placing this view below the date label's id stacks the status line under the
				// date inside the column.
				taxiParams.addRule(RelativeLayout.BELOW, R.id.previousbookingitem_timestamp);
				statusContainer.addView(taxi, taxiParams);
				
				if(BookingManager.BookingStatus.Cancelled == status)
				{
					taxi.setText(BookingManager.BookingStatus.getStatusText(status));
					taxi.setTextColor(resources.getColor(R.color.no_available_taxi_status_color));
				}
				else
				{
					taxi.setText(booking.taxiNumber);
					taxi.setTextColor(resources.getColor(R.color.successful_booking_desc_status_color));
				}
			}
		

		TextView address = (TextView)container.findViewById(R.id.previousbookingitem_address);
		
		address.setText(booking.address);

		// createdTime is read as a Unix timestamp and turned into a Date.
		Date date = DateTimeUtil.dateFromUnixTimestamp(booking.createdTime);
		Calendar created = Calendar.getInstance();
		created.setTime(date);
		Calendar now = Calendar.getInstance();
		// Compares year and day-of-year in the device's default time zone. For example, a booking
		// created on 31 Dec seen on 1 Jan differs in year, so it shows the formatted date instead
		// of "Today".
		boolean isToday = created.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& created.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		// Uses the default locale, so in an English locale a booking from 5 March shows as "05
		// Mar".
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
		String formattedDate = sdf.format(date);
		
		time.setText(isToday ? "Today" : formattedDate);
		
		return container;
	}
	
	/**
	 * Reloads the snapshot from the manager and logs start and end traces. It does not notify
	 * observers, so a caller that shows this adapter must refresh the list itself.
	 */
	public void update()
	{
		Log.d("SMRT", "Trace: PreviousBookingAdapter.update start");
		this.previousBookingList = bookingManager.getPreviousBookings();
		Log.d("SMRT", "Trace: PreviousBookingAdapter.update end");
	}
}
