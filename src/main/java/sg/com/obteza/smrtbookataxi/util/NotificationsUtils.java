package sg.com.obteza.smrtbookataxi.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationsUtils {

	/**
	 * Whether the user lets the app post notifications. A booking sends notify_channel 6 when
	 * true, 3 otherwise.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
