package sg.com.obteza.smrtbookataxi;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import sg.com.obteza.smrtbookataxi.manager.PushServiceAgent;

/**
 * Receives push tokens and messages. A message that arrives while the app is in the foreground is
 * handed to the screens' NotificationListener; in the background the push service itself shows it.
 */
public class BookATaxiMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        new PushServiceAgent(this).sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null && BookATaxiApplication.getsIntance().isAppInForeground()) {
            Intent intent = new Intent("BROADCAST");
            intent.putExtra("title", notification.getTitle());
            intent.putExtra("desc", notification.getBody());
            sendBroadcast(intent);
        }
    }
}
