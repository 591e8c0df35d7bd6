/*
 * A small working replacement for the maker's own validation helper, which is not published:
 * written from the app's callers only. A mobile number is valid when it is exactly 8 digits and
 * begins with 8 or 9 (Singapore's mobile numbers); null, blank or anything else is invalid.
 */
package buuuk.ivan.util;

import java.util.regex.Pattern;

public final class ValidateUtils {

    private static final Pattern MOBILE = Pattern.compile("[89][0-9]{7}");

    private ValidateUtils() {
    }

    public static boolean isValidMobileNumber(String number) {
        return number != null && MOBILE.matcher(number).matches();
    }
}
