/*
 * Persistent record of one taxi booking, saved through ActiveRecordBase. It holds what was
 * requested, the ids and status assigned later, and two flags. The flags archived and
 * advancedBooking are kept as ints, and their accessors treat only the exact value 1 as true.
 * Every constructor stamps createdTime with the current Unix timestamp. The constructor that takes
 * an ID also sets _id, so the object refers to that existing record.
 */
package sg.com.obteza.smrtbookataxi;

import buuuk.ivan.util.DateTimeUtil;

import java.util.Calendar;

import org.kroz.activerecord.ActiveRecordBase;

public class Booking extends ActiveRecordBase {

	public long bookingTime;
	public long pickupTime;
	public int addressRef;
	public String address;
	public String name;
	public String phone;
	public int taxiTypeId;
	public int paymentTypeId;
	public String pickupAt;
	public String dest;
	public int taxiCount;
	public int latE6;
	public int lngE6;
	public int status;
	public int bookingId;
    public String taxiNumber;
	public int jobId;
	public long createdTime;

    public int archived;
    public int advancedBooking;

	public Booking() {
	    // Every field except createdTime keeps its Java default here: 0 for numbers and null for
	    // strings. So taxiNumber is null with this constructor but "" with the other two.
	    this.createdTime = DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());
    }

	public Booking(long bookingTime, int addressRef, String address, String name, String phone, int taxiTypeId, int paymentTypeId, String pickupAt, String dest, int taxiCount, int latE6, int lngE6, boolean isAdvancedBooking) {
        this.bookingTime = bookingTime;
        this.addressRef = addressRef;
        this.address = address;
        this.name = name;
        this.phone = phone;
        this.taxiTypeId = taxiTypeId;
        this.paymentTypeId = paymentTypeId;
        this.pickupAt = pickupAt;
        this.dest = dest;
		this.taxiCount = taxiCount;
		this.latE6 = latE6;
		this.lngE6 = lngE6;
        // A new booking starts unarchived with an empty taxi number. pickupTime, status, bookingId
        // and jobId stay 0 until assigned elsewhere.
        this.archived = 0;
        this.taxiNumber = "";
        this.advancedBooking = isAdvancedBooking ? 1 : 0;
        this.createdTime = DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());

	}

    public Booking(long ID, long bookingTime, int addressRef, String address, String name, String phone, int taxiTypeId, int paymentTypeId, String pickupAt, String dest, int taxiCount, int latE6, int lngE6, boolean advancedBooking) {
        // Even with an existing ID, createdTime below is reset to the current time rather than
        // kept from the earlier record.
        this._id = ID;
        this.bookingTime = bookingTime;
        this.addressRef = addressRef;
        this.address = address;
        this.name = name;
        this.phone = phone;
        this.taxiTypeId = taxiTypeId;
        this.paymentTypeId = paymentTypeId;
        this.pickupAt = pickupAt;
        this.dest = dest;
        this.taxiCount = taxiCount;
        this.latE6 = latE6;
        this.lngE6 = lngE6;
        this.archived = 0;
        this.taxiNumber = "";
        this.advancedBooking = advancedBooking ? 1 : 0;
        this.createdTime = DateTimeUtil.unixTimestampFromDate(Calendar.getInstance().getTime());

    }

    /**
     * Only changes the field in memory and nothing here saves it. There is also no way to clear
     * the flag back to 0.
     */
    public void setArchived() {
        this.archived = 1;
    }

    /**
     * Any stored value other than 1, including 0 or a stray 2, reads as not archived.
     */
    public boolean isArchived() {
        return this.archived == 1;
    }

    public void setTaxiNumber(final String taxiNumber) {
        this.taxiNumber = taxiNumber;
    }

    public boolean isAdvancedBooking() {
        return this.advancedBooking == 1;
    }

	@Override
	public String toString() {
		// Builds JSON-like text for logging. String values go between quotes exactly as stored,
		// and the two int flags are shown through their boolean accessors.
		return "{"
				+ "id:" + this._id
		        + ",bookingTime:\"" + this.bookingTime + "\""
				+ ",addressRef:" + this.addressRef
				+ ",address:\"" + this.address + "\""
				+ ",name:\"" + this.name + "\""
				+ ",phone:\"" + this.phone + "\""
				+ ",taxiTypeId:" + this.taxiTypeId
				+ ",paymentTypeId:" + this.paymentTypeId
				+ ",pickupAt:\"" + this.pickupAt + "\""
				+ ",dest:\"" + this.dest + "\""
				+ ",pickupTime:\"" + this.pickupTime + "\""

				+ ",taxiCount:" + this.taxiCount
				+ ",latE6:" + this.latE6
				+ ",lngE6:" + this.lngE6

				+ ",status:" + this.status
				+ ",bookingId:" + this.bookingId
				+ ",jobId:" + this.jobId

				+ ",createdTime:" + this.createdTime
                + ",isArchived:" + (this.isArchived() ? "true" : "false")
                + ",taxiNumber:" + this.taxiNumber
                + ",isAdvancedBooking:" + (this.isAdvancedBooking() ? "true" : "false")
                + "}";
	}
}
