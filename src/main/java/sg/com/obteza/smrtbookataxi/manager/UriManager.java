/*
 * Builds backend URLs from the base URL supplied by APIManager; the device-registration endpoint
 * is that base followed by "/devices".
 */
package sg.com.obteza.smrtbookataxi.manager;

import sg.com.obteza.smrtbookataxi.APIManager;

public class UriManager {

    public static String getDomain() {
        return APIManager.getInstance().getApiUrl();
    }

    public static String getRegisterDevice() {
        return getDomain() + "/devices";
    }
}
