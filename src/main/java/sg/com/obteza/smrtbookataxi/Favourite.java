/*
 * An ActiveRecordBase record for one saved favourite pickup: a label, an icon value, contact and
 * booking defaults, pickup and destination text, and coordinates in microdegrees. FavouriteManager
 * stores and loads these records through the ActiveRecord database. The constructors either fill
 * every field or also set the row id; toString gives a one-line JSON-like dump.
 */
package sg.com.obteza.smrtbookataxi;

import org.kroz.activerecord.ActiveRecordBase;

public class Favourite extends ActiveRecordBase {
	public String title;
	public int icon;
    public String address;
    public String name;
    public String phone;
    public int taxiTypeId;
    public int paymentTypeId;
    public String pickupAt;
    public String dest;
    public int taxiCount;
    /**
     * Latitude and longitude in microdegrees, e.g. 1300000 for 1.3 degrees.
     */
    public int latE6;
    public int lngE6;

    @Override
    public String toString() {
        // Writes a JSON-like line such as {id:3,title:"Home",...}; string values are wrapped in
        // quotes without escaping, so a null field prints as "null". dest appears under the key
        // destination.
        return "{id:" + _id
                + ",title:" + "\"" + title + "\""
                + ",icon:" + icon
                + ",address:" + "\"" + address + "\""
                + ",name:" + "\"" + name + "\""
                + ",phone:" + "\"" + phone + "\""
                + ",taxiTypeId:" + taxiTypeId
                + ",paymentTypeId:" + paymentTypeId
                + ",pickupAt:" + "\"" + pickupAt + "\""
                + ",destination:" + "\"" + dest + "\""
                + ",taxiCount:" + taxiCount
                + ",latE6:" + latE6
                + ",lngE6:" + lngE6 + "}";
    }

    /**
     * Leaves every field at its default of null or 0.
     */
    public Favourite() {

    }

    public Favourite(String title,
                     int icon,
                     String address,
                     String name,
                     String phone,
                     int taxiTypeId,
                     int paymentTypeId,
                     String pickupAt,
                     String dest,
                     int taxiCount,
                     int latE6,
                     int lngE6 ) {
        this.title = title;
        this.icon = icon;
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
    }
    /**
     * Sets _id as well, for a record that matches an existing row.
     */
    public Favourite(long id,
                     String title,
                     int icon,
                     String address,
                     String name,
                     String phone,
                     int taxiTypeId,
                     int paymentTypeId,
                     String pickupAt,
                     String dest,
                     int taxiCount,
                     int latE6,
                     int lngE6) {
        this._id = id;
        this.title = title;
        this.icon = icon;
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
    }
}
