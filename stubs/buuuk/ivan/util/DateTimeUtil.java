/*
 * A small working replacement for the maker's own date helper, which is not published: written
 * from the app's callers only. Unix timestamps are whole seconds, as Booking.createdTime,
 * Booking.bookingTime and the expiry queries use them.
 */
package buuuk.ivan.util;

import java.util.Date;

public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    public static long unixTimestampFromDate(Date date) {
        return date.getTime() / 1000L;
    }

    public static Date dateFromUnixTimestamp(long seconds) {
        return new Date(seconds * 1000L);
    }
}
