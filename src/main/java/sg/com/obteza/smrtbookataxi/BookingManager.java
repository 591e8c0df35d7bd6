/*
 * Keeps a local store of taxi bookings in an ActiveRecord database and keeps it in step with the
 * server through APIManager. The single shared instance must get init before any other call,
 * because that sets the database builder, the Context and the open handle that every query and
 * save uses. A booking is first written locally by createBooking, then sent by submitBooking;
 * checkBookings later runs updateBooking in the background to copy server results into the rows
 * and notifies a listener. Cancel and resubmit change the local row first and then call the
 * server. The list queries pick rows by status, archived flag and created time.
 */
package sg.com.obteza.smrtbookataxi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import buuuk.ivan.util.DateTimeUtil;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;
import org.kroz.activerecord.DatabaseBuilder;

/**
 * BookingManager manage all booking related transactions and the local booking transactions
 */

public class BookingManager {
    /**
     * Job states as carried in the booking's status field, which updateBooking fills from server
     * results; the numbers run from 1 to 14, so no job state is 0.
     */
    public static final class JobStatus {
        private JobStatus() {}

        public static final int Searching = 1;
        public static final int NoTaxiAvailable = 2;
        public static final int UnderModify = 3;
        public static final int JobOfferedButNotConfirmationYet = 4;
        public static final int TimeOut = 5;
        public static final int Hang = 6;
        public static final int Reassigned = 7;
        public static final int Confirmed = 8;
        public static final int OnBoard = 9;
        public static final int Cancelled = 10;
        public static final int Pending = 11;
        public static final int Completed = 12;
        public static final int Incompleted = 13;
        public static final int Saved = 14;

        /**
         * Collapses a job state into the coarser BookingStatus set: OnBoard (9) gives Completed
         * (4), TimeOut (5) gives Failed (3), and any state not listed, such as Hang (6) or
         * Reassigned (7), falls to Booking (0).
         */
        public static int getBookingStatusFromJobStatus(int jobStatus) {
            switch(jobStatus) {
                case BookingManager.JobStatus.Completed:
                case BookingManager.JobStatus.OnBoard:
                case BookingManager.JobStatus.Saved:
                    return BookingManager.BookingStatus.Completed;
                case BookingManager.JobStatus.Cancelled:
                    return BookingManager.BookingStatus.Cancelled;
                case BookingManager.JobStatus.NoTaxiAvailable:
                case BookingManager.JobStatus.TimeOut:
                    return BookingManager.BookingStatus.Failed;
                case BookingManager.JobStatus.Confirmed:
                    return BookingManager.BookingStatus.Booked;
                default: return BookingManager.BookingStatus.Booking;
            }
        }
    }

    /**
     * Coarse booking states with their display strings; the Booking value 0 is also the status
     * that the incomplete-booking queries and deletes look for.
     */
    public static final class BookingStatus {
        private BookingStatus() {}

        public static final int Booking = 0;
        public static final int Booked = 1;
        public static final int Cancelled = 2;
        public static final int Failed = 3;
        public static final int Completed = 4;
        /**
         * Ends in a colon and a space and carries no number itself.
         */
        public static final String SUCCESSFUL = "Taxi number: ";
        public static final String CANCELLED = "Cancelled";
        public static final String COMPLETED = "Completed";
        public static final String PROCESSING_BOOKING = "Processing booking..";
        public static final String NO_AVAILABLE_TAXI = "No available taxi";

        /**
         * Returns text only for Cancelled and Completed; every other status gives null, so callers
         * must handle null.
         */
        public static String getStatusText(int status) {
            switch(status) {
                case Cancelled:
                    return BookingManager.BookingStatus.CANCELLED;
                case Completed:
                    return BookingManager.BookingStatus.COMPLETED;
                default: return null;
            }
        }

        /**
         * Booked and Completed share the same label, while Failed and any unknown number both give
         * the no-taxi text.
         */
        public static String getStatusDescription(int status) {
            switch(status) {
                case Booking:
                    return PROCESSING_BOOKING;
                case Booked:
                case Completed:
                    return SUCCESSFUL;
                case Cancelled:
                    return CANCELLED;
                case Failed:
                default:
                    return NO_AVAILABLE_TAXI;
            }
        }

    }

    /**
     * Built from the fully qualified class name, so the file name follows the package and class.
     */
    private static final String DATABASE_NAME = BookingManager.class.getName() + ".db";
    private static final int DATABASE_VERSION = 2;//increment to DB version when we need to upgrade our db
    /**
     * 180 seconds, the age after which getExpiredBookingsNotArchived treats a row as expired.
     */
    private static final int BOOKING_EXPIRY_IN_SECONDS = 60 * 3;

    /**
     * Singleton implementation
     */
    private static BookingManager instance = new BookingManager();
    /**
     * The instance is made when the class loads, but has no Context or database until init runs.
     */
    public static BookingManager getInstance() {

        return instance;
    }

    /**
     * Private constructor
     */
    private BookingManager() {
    }

    /**
     * Both are set up by init; context is stored only on the first init, while _db is still null.
     */
    private Context context;
    private ActiveRecordBase _db;

    /**
     * Registers the Booking table with the builder only while _db is null; deinit closes the
     * handle without clearing it, so a later init skips the builder and Context and just reopens.
     */
    public void init(Context context) {
        if (_db == null) {
            DatabaseBuilder builder = new DatabaseBuilder(DATABASE_NAME);
            builder.addClass(Booking.class);

            Database.setBuilder(builder);
            this.context = context;
        }

        // Runs on every init, so calling init again after deinit reopens the same database.
        open();
    }

    /**
     * Only closes the handle; the field keeps the closed object so open can tell it must reopen.
     */
    public void deinit() {
        close();
    }

    /**
     * Open the db
     */
    private void open() {
        try {
            // A failure to open is only logged, so _db keeps its earlier value, which is null on
            // the very first call.
            if (_db == null || !_db.isOpen())
                _db = ActiveRecordBase.open(context, DATABASE_NAME, DATABASE_VERSION);
        } catch (ActiveRecordException ex) {
            Log.e(BookingManager.class.getSimpleName(), ex.getMessage(), null);
        }
    }

    /**
     * Close the db
     */
    private void close() {
        // The checks let close run any number of times without effect once the handle is closed.
        if (_db != null && _db.isOpen())
            _db.close();
    }

    /**
     * Create the booking, but not submit it
     * @param bookingTime
     * @param addressRef
     * @param address
     * @param name
     * @param phone
     * @param taxiTypeId
     * @param paymentTypeId
     * @param pickupAt
     * @param dest
     * @param taxiCount
     * @param latE6
     * @param lngE6
     * @param advanced
     * @return the booking ID, null if error happened
     */
    public Long createBooking(long bookingTime, int addressRef, String address, String name, String phone, int taxiTypeId, int paymentTypeId, String pickupAt, String dest, int taxiCount, int latE6, int lngE6, boolean advanced)
    {
        try {
            // The entity comes from the open handle, so init must have run first.
            Booking booking = _db.newEntity(Booking.class);

            // Insert the booking
            booking.bookingTime = bookingTime;
            booking.addressRef = addressRef;
            booking.address = address;
            booking.name = name;
            booking.phone = phone;
            booking.taxiTypeId = taxiTypeId;
            booking.paymentTypeId = paymentTypeId;
            booking.pickupAt = pickupAt;
            booking.dest = dest;
            booking.taxiCount = taxiCount;
            booking.latE6 = latE6;
            booking.lngE6 = lngE6;
            booking.advancedBooking = advanced ? 1 : 0;
            // Created time, in Unix seconds, is the clock that the expiry and pending queries
            // compare against; resubmitBooking resets it and updateBooking copies it to extra
            // rows.
            booking.createdTime = DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());

            // Save booking
            booking.save();

            // The local row id returned here is what every other method takes as its id argument.
            return booking.getID();

        } catch (ActiveRecordException e) {
            // On a database error the failure is reported to Flurry and the method falls through
            // to return null.
            FlurryAgent.onError(e.toString(), e.getMessage(), this.getClass().getName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works in milliseconds: 33 minutes adds 33 * 60000 = 1,980,000 ms; the long constant makes
     * the product long, so large minute counts do not overflow int.
     */
    private Date addMinutesToDate(int minutes, Date beforeTime){
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs=beforeTime.getTime();
        Date afterAddingMins=new Date(curTimeInMs+(minutes*ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }

    /**
     * Submit a pre-created booking to server
     * @param bookingId
     * @param listener
     */
    public boolean submitBooking(Long bookingId, OnBookingStatusUpdateListener listener) {
        // A missing row makes the method return false without any server call.
        Booking booking = getBooking(bookingId);
        if (booking != null) {
            Log.d("API before change", DateTimeUtil.dateFromUnixTimestamp(booking.bookingTime).toString());
            if(booking.advancedBooking == 1){
                // Advanced bookings must be at least 33 minutes from now
                Date BookDate = DateTimeUtil.dateFromUnixTimestamp(booking.bookingTime);
                Date nowtime = Calendar.getInstance().getTime();
                // The earliest time an advanced booking may take is now plus 33 minutes; for
                // example at 10:00 a request for 10:20 becomes 10:33, while one for 11:00 is kept.
                nowtime = addMinutesToDate(30 + 3, nowtime);
                if(BookDate.before(nowtime))
                    booking.bookingTime = DateTimeUtil.unixTimestampFromDate(nowtime);
                else
                    booking.bookingTime = DateTimeUtil.unixTimestampFromDate(BookDate);
                Log.d("API after change", DateTimeUtil.dateFromUnixTimestamp(booking.bookingTime).toString());
            }
            // Send the booking to the server
            Integer jobId = APIManager.getInstance().postBooking(booking.bookingTime, booking.name, booking.phone, booking.pickupAt, booking.dest, booking.taxiTypeId, booking.addressRef, booking.taxiCount, booking.paymentTypeId, booking.advancedBooking, context);
            // On a null job id the method returns false before saving, so the adjusted advanced
            // booking time is not written to the row.
            if(jobId != null) {
                // The posted result goes into bookingId, not jobId; jobId stays as it was until
                // updateBooking copies it from the server, and cancel and resubmit need it above
                // 0.
                booking.bookingId = jobId;
                // Stores the BookingStatus value 1 in the field that updateBooking later
                // overwrites with a job state from the server.
                booking.status = BookingStatus.Booked;

                try {
                    // Save booking
                    booking.save();
                    // A failed save is only printed, and the method still notifies the listener
                    // and returns true.
                    Log.d("booking", "submit booking saved");
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }
            }
            else
                return false;

            if (jobId != null) {
                // The listener runs on the calling thread, before the method returns.
                if (listener != null)
                    listener.onBookingStatusUpdated();

                return true;
            }
        }

        return false;
    }

    /**
     * Cancel a booking
     * @param bookingId
     * @param listener
     */
    public boolean cancelBooking(Long bookingId, OnBookingStatusUpdateListener listener) {
        // Only rows that already hold a server job id can be cancelled.
        Booking booking = getBooking(bookingId);
        if (booking != null && booking.jobId > 0) {
            boolean cancelled = false;
            // The old status is kept because the status is overwritten below, and the choice
            // between an async check and a direct cancel depends on the old value.
            int oldStatus = booking.status;
            // Mark it as cancelled
            booking.status = JobStatus.Cancelled;

            try {
                // Save booking
                booking.save();
            } catch (ActiveRecordException e) {
                e.printStackTrace();
            }

            // Notifying any listeners
            if (listener != null)
                listener.onBookingStatusUpdated();

            // If it's earlier in booking flow, make sure the job is deleted from the server.
            if(oldStatus == JobStatus.Searching) {
                // The id is copied into a final local so the anonymous listener can use it.
                final Long id = bookingId;

                ArrayList<Long> list = new ArrayList<Long>();
                list.add(id);

                // The server is asked for the job's current state first, and the cancel is sent
                // from the listener once updateBooking has refreshed the row.
                this.checkBookings(list, new OnBookingStatusUpdateListener() {
                    @Override
                    public void onBookingStatusUpdated() {
                        // Runs on the AsyncTask background thread, after updateBooking has
                        // replaced the local status with the server's. A job that is still
                        // searching or booked is cancelled, and the booking is marked cancelled
                        // again.
                        Booking refreshed = getBooking(id);
                        // For example a refreshed Confirmed (8) maps to Booked and is cancelled,
                        // while a server state of Cancelled (10) or Completed (12) leaves the row
                        // alone.
                        int serverStatus = JobStatus.getBookingStatusFromJobStatus(refreshed.status);
                        if ((serverStatus == BookingStatus.Booked || serverStatus == BookingStatus.Booking)
                                && APIManager.getInstance().cancelBooking(booking.jobId)) {
                            refreshed.status = JobStatus.Cancelled;
                            try {
                                refreshed.save();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Returns true at once; the result of the background cancel is never reported
                // back.
                return true;
            }
            else
                cancelled = APIManager.getInstance().cancelBooking(booking.jobId);

            return cancelled;
        }

        return false;
    }

    /**
     * Reset a booking back to JobStatus.Searching and trying to get a new job
     * @param bookingId
     * @param listener
     */
    public boolean resubmitBooking(Long bookingId, OnBookingStatusUpdateListener listener) {
        // Like cancel, this needs a server job id above 0.
        Booking booking = getBooking(bookingId);
        if (booking != null && booking.jobId > 0) {
            // Mark it as searching again
            booking.status = JobStatus.Searching;
            // Resetting created time makes the row count as new again for the five-minute pending
            // window and the three-minute expiry.
            booking.createdTime = DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());

            try {
                // Save booking
                booking.save();
            } catch (ActiveRecordException e) {
                e.printStackTrace();
            }

            // Notifying any listeners
            if (listener != null)
                listener.onBookingStatusUpdated();

            // The local row is already saved and listeners told before this call, so a false
            // result leaves the row marked Searching.
            return APIManager.getInstance().redispatchBooking(booking.jobId);
        }

        return false;
    }

    /**
     * Clear all bookings from database
     */
    public void clearBooking() {

        try {
            // A null where clause deletes every row in the table.
            _db.delete(Booking.class, null, null);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

    }

    /**
     * Check with the server to see if any booking is updated
     * @param idList
     * @param listener
     */
    public void checkBookings(ArrayList<Long> idList, OnBookingStatusUpdateListener listener) {
        // Returns at once; the listener is called later on the AsyncTask background thread, after
        // every id has been refreshed. AsyncTask.execute must be called from the main thread.
        BookingStatusCheckingTaskParam param = new BookingStatusCheckingTaskParam(idList, listener);
        (new BookingStatusCheckingTask()).execute(param);
    }

    /**
     * Check server and update the booking
     * @param id
     */
    private boolean updateBooking(Long id) {
        // Returns true whenever the local row exists, even if the server gives no results, and
        // false for a missing row or a database error; rows saved before an error stay saved.
        try {
            Booking booking = getBooking(id);
            if (booking != null) {

                // Get latest update of this booking from the server
                Integer jobId = (booking.jobId == 0) ? null : booking.jobId;
                ArrayList<APIManager.BookingResult> results = APIManager.getInstance().getBooking(booking.bookingId, jobId);

                // The first result refreshes the original row; each later result is an extra job
                // that gets its own row, found by job id or copied from the original.
                if (results != null && results.size() > 0) {

                    long createdTime = 0;
                    boolean first = true;
                    for (APIManager.BookingResult result : results) {
                        if (first) {
                            first = false;
                            booking.bookingId = result.getBookingId();
                            booking.jobId = result.getJobId();
                            booking.status = result.getStatus();
                            booking.pickupTime = result.getPickupTime();
                            // Rows in OnBoard, Completed or Saved states are archived, which moves
                            // them from the current list to the previous-bookings list.
                            if(booking.status == BookingManager.JobStatus.OnBoard
                                    ||booking.status == BookingManager.JobStatus.Completed
                                    ||booking.status == BookingManager.JobStatus.Saved)
                                booking.archived=1;
                            booking.taxiNumber = result.getTaxiNumber();
                            booking.save();
                            // Read after the save so that the extra rows below share the original
                            // row's created time and expire with it.
                            createdTime = booking.createdTime;
                        } else {
                            Booking b;
                            Integer receivedJobId = result.getJobId();
                            // A job id of 0 or less skips the lookup, so such a result always gets
                            // a new copy.
                            if (receivedJobId > 0)
                                b = this.getBookingByJobId(receivedJobId);
                            else
                                b = null;

                            if (b == null) {
                                // Copy the original booking for the extra job
                                Long extraBookingId = this.createBooking(booking.bookingTime,
                                        booking.addressRef,
                                        booking.address,
                                        booking.name,
                                        booking.phone,
                                        booking.taxiTypeId,
                                        booking.paymentTypeId,
                                        booking.pickupAt,
                                        booking.dest,
                                        booking.taxiCount,
                                        booking.latE6,
                                        booking.lngE6,
                                        booking.isAdvancedBooking());
                                b = getBooking(extraBookingId);
                                b.bookingId = result.getBookingId();
                                b.jobId = result.getJobId();
                                // The copy's created time would otherwise be the current time set
                                // in createBooking; copying the original keeps the extra job on
                                // the same expiry clock.
                                b.createdTime = createdTime;
                            }

                            b.status = result.getStatus();
                            b.pickupTime = result.getPickupTime();
                            if(b.status == BookingManager.JobStatus.OnBoard
                                    ||b.status == BookingManager.JobStatus.Completed
                                    ||b.status == BookingManager.JobStatus.Saved)
                                b.archived = 1;
                            b.taxiNumber = result.getTaxiNumber();
                            b.save();
                        }
                    }
                }

                return true;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Get booking by id
     * @param id
     */
    public Booking getBooking(Long id) {
        // A null id gives null without touching the database; a database error also gives null.
        if(id == null)
            return null;

        Booking booking = null;

        try {
            booking = _db.findByID(Booking.class, id);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return booking;
    }

    /**
     * Get booking by booking id
     * @param bookingId
     */
    public List<Booking> getBookingByBookingId(final int bookingId) {
        // Returns null on a database error, and otherwise a list that may be empty or hold several
        // rows.
        List<Booking> bookings = null;

        try {
            bookings = _db.find(Booking.class, "booking_id = ?", new String[] {String.valueOf(bookingId)});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    /**
     * Get booking by job id
     * @param jobId
     */
    public Booking getBookingByJobId(final int jobId) {
        List<Booking> bookings = null;

        try {
            bookings = _db.find(Booking.class, "job_id = ?", new String[] {String.valueOf(jobId)});
            // Exactly one match is returned; zero or several matches give null.
            if (bookings.size() == 1)
                return bookings.get(0);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ArrayList<Booking> getIncompletedBooking() {
        // The empty list is what callers get if the query fails.
        ArrayList<Booking> bookings = new ArrayList<Booking>();

        try {
            // Status 0 is BookingStatus.Booking; no job state uses 0, so these are rows whose
            // status is not a server job state.
            bookings = (ArrayList<Booking>) _db.find(Booking.class, "status = ?", new String[] {"0"});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    public ArrayList<Booking> getExpiredBookingsNotArchived() {
        // Find bookings that are not confirmed, have expired already (created_time meta) and are not yet archived
        ArrayList<Booking> bookings = new ArrayList<Booking>();

        try {
            // For example with a current timestamp of 1000 the cutoff is 820, so rows created at
            // or before 820 count as expired.
            long bookingExpiredTime = DateTimeUtil.unixTimestampFromDate(new Date()) - BOOKING_EXPIRY_IN_SECONDS;
            // Only Confirmed (8) is excluded, so a row still holding the Booked value 1 set by
            // submitBooking can be expired and archived.
            bookings = (ArrayList<Booking>) _db.find(Booking.class, "archived = ? and created_time <= ? and status != ?", new String[] {"0", String.valueOf(bookingExpiredTime), String.valueOf(JobStatus.Confirmed)});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    public ArrayList<Booking> getCurrentBookings() {
        ArrayList<Booking> bookings = new ArrayList<Booking>();

        try {
            // Current bookings are every row not yet archived, whatever its status.
            bookings = (ArrayList<Booking>) _db.find(Booking.class, "archived = ?", new String[] {"0"});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    public ArrayList<Booking> getPendingBookings() {
        ArrayList<Booking> bookings = new ArrayList<Booking>();

        try {
            // Find bookings with (status != 0) and has not expired yet.  The expiry rule is that booking.createdTime >= 5 minutes ago
            Calendar gc = Calendar.getInstance();
            // For example at 12:10 the cutoff is 12:05, so rows created from 12:05 onwards are
            // kept.
            gc.add(Calendar.MINUTE, -5);
            Date booking5MinsAgoTime = gc.getTime();

            bookings = (ArrayList<Booking>) _db.find(Booking.class, "status != ? and created_time >= ?", new String[] {"0", String.valueOf(DateTimeUtil.unixTimestampFromDate(booking5MinsAgoTime))});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    public ArrayList<Booking> getPreviousBookings() {
        ArrayList<Booking> bookings = new ArrayList<Booking>();

        try {
            // Archived rows only, newest booking time first, limited to 20 rows.
            bookings = (ArrayList<Booking>) _db.find(Booking.class, false, "archived = ?", new String[] {"1"}, "", "", "booking_time desc", "20");
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return bookings;
    }

    public void clearIncompletedBooking() {

        try {
            // Uses the same status 0 filter as getIncompletedBooking, so it removes exactly the
            // rows that method returns.
            _db.delete(Booking.class, "status = ?", new String[] {"0"});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

    }

    /**
     * Get value of successful booking from booking table as the number of confirmed booking
     */
    public int getNumberOfSuccessfulBooking() {
        ArrayList<Booking> bookings = null;

        try {
            // Counts only rows whose status is Confirmed (8); rows still holding the value 1 from
            // submitBooking are not counted until updateBooking replaces it.
            bookings = (ArrayList<Booking>) _db.find(Booking.class, "status = ?", new String[] {String.valueOf(JobStatus.Confirmed)});
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        // A failed query counts as 0.
        return (bookings != null) ? bookings.size() : 0;
    }

    /**
     * Archive all expired bookings.
     */
    public void archiveExpiredBooking() {
        // Expiry is judged by created time against BOOKING_EXPIRY_IN_SECONDS when this is called.
        ArrayList<Booking> bookings = getExpiredBookingsNotArchived();
        for (Booking booking: bookings) {
            try {
                booking.archived = 1;
                booking.save();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dump all bookings to log
     */
    public void dumpAllBooking() {

        try {
            List<Booking> bookings = _db.findAll(Booking.class);
            // Each row is logged through its toString.
            for (Booking booking: bookings)
                Log.i("DUMP", "DUMP: " + booking.toString());
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

    }

    /**
     * OnBookingStatusUpdateListener
     * Get called when a booking has been updated
     */
    public interface OnBookingStatusUpdateListener {
        /**
         * Carries no data, so receivers must read the rows again; it runs on the calling thread
         * for submit, cancel and resubmit, and on a background thread for checkBookings.
         */
        public void onBookingStatusUpdated();
    }

    /**
     * BookingStatusCheckingTaskParam
     * Used for passing params into async calls
     */
    public class BookingStatusCheckingTaskParam {
        private final ArrayList<Long> idList;
        private final OnBookingStatusUpdateListener listener;

        public BookingStatusCheckingTaskParam(ArrayList<Long> idList, OnBookingStatusUpdateListener listener) {
            this.idList = idList;
            this.listener = listener;
        }

        public OnBookingStatusUpdateListener getListener() {
            return this.listener;
        }

        public ArrayList<Long> getIdList() {
            return this.idList;
        }
    }

    /**
     * BookingStatusCheckingTask
     * AsyncTask to handle booking checking
     */
    private class BookingStatusCheckingTask extends AsyncTask<BookingStatusCheckingTaskParam, Integer, Void> {
        /**
         * Only the first parameter is used; ids are refreshed one after another, and the listener
         * is called even when every update failed.
         */
        protected Void doInBackground(BookingStatusCheckingTaskParam... params) {
            BookingStatusCheckingTaskParam param = params[0];
            ArrayList<Long> idList = param.getIdList();
            for (Long id: idList)
                updateBooking(id);

            if (param.getListener() != null)
                param.getListener().onBookingStatusUpdated();

            return null;
        }
    }

    /**
     * OnAddressRefReplyListener
     * Listener to return the result of an address ref query
     */
    public interface OnAddressRefReplyListener {
        /**
         * Receives the address refs found for a query.
         */
        public void onAddressRefReplied(ArrayList<APIManager.AddressRef> addressRefs);
    }

    /**
     * AddressRefQueryTaskParam
     * Param to pass into an async task for querying address ref
     */
    public class AddressRefQueryTaskParam {
        private final String query;
        private final OnAddressRefReplyListener listener;

        public AddressRefQueryTaskParam(String query, OnAddressRefReplyListener listener) {
            this.query = query;
            this.listener = listener;
        }

        public OnAddressRefReplyListener getListener() {
            return this.listener;
        }

        public String getQuery() {
            return this.query;
        }
    }

    /**
     * AddressRefQueryResults
     * Return address refs as a result object
     */
    public class AddressRefQueryResults {

        private final ArrayList<APIManager.AddressRef> addressRefList;

        public AddressRefQueryResults(ArrayList<APIManager.AddressRef> addressRefList) {
            this.addressRefList = addressRefList;
        }

        public ArrayList<APIManager.AddressRef> getAddressRefList() {
            return this.addressRefList;
        }
    }

}
