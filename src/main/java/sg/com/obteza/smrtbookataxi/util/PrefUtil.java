package sg.com.obteza.smrtbookataxi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in one SharedPreferences file of the app (the push token, the version it was
 * sent with, the terms acceptance).
 */
public class PrefUtil {

	private static final String PREFS_NAME = "sg.com.obteza.smrtbookataxi.prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String loadStr(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void saveStr(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}
