/*
 * A small working replacement for the maker's own device helper, which is not published: written
 * from the app's callers only (BookATaxiApplication calls init, APIManager sends the values with
 * every request). The network codes and the carrier come from TelephonyManager's network operator
 * (empty strings when unknown); the UDID is Settings.Secure.ANDROID_ID, or else a random UUID kept
 * in this app's SharedPreferences, so it stays the same for the install.
 */
package buuuk.ivan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceUtil {

    private static final String PREFS = "buuuk.ivan.DeviceUtil";
    private static final String PREF_UDID = "udid";
    // The one ANDROID_ID that many old emulators and devices share.
    private static final String SHARED_ANDROID_ID = "9774d56d688ae6ad";

    private static DeviceUtil instance;

    private final Context context;
    private String udid;

    private DeviceUtil(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        instance = new DeviceUtil(context.getApplicationContext());
    }

    public static synchronized DeviceUtil getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DeviceUtil.init(Context) has not been called");
        }
        return instance;
    }

    public String getMobileCountryCode() {
        String op = networkOperator();
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    public String getMobileNetworkCode() {
        String op = networkOperator();
        return op.length() > 3 ? op.substring(3) : "";
    }

    public String getCarrier() {
        TelephonyManager tm = telephony();
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public synchronized String getUDID() {
        if (udid == null) {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty() || SHARED_ANDROID_ID.equals(id)) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                id = prefs.getString(PREF_UDID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString(PREF_UDID, id).apply();
                }
            }
            udid = id;
        }
        return udid;
    }

    public String getDeviceString() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    private String networkOperator() {
        TelephonyManager tm = telephony();
        String op = tm == null ? null : tm.getNetworkOperator();
        return op == null ? "" : op;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
