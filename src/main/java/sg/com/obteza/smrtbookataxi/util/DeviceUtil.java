package sg.com.obteza.smrtbookataxi.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own device helpers (not buuuk.ivan.util.DeviceUtil, which gives the device identity).
 */
public class DeviceUtil {

	/**
	 * The versionName of the installed package, or "" when it is unknown.
	 */
	public static String getAppVersion(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName != null ? versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
