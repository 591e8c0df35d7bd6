/*
 * A small working replacement for the maker's own string helper, which is not published: written
 * from the app's callers only. The category and payment names arrive in capitals ("STANDARD",
 * "GREEN TAXIS"); capitalize gives each word an upper-case first letter and lower-cases the rest
 * ("Standard", "Green Taxis"). APIManager compares the result case-insensitively.
 */
package buuuk.ivan.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        char[] chars = s.toLowerCase(Locale.ROOT).toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
