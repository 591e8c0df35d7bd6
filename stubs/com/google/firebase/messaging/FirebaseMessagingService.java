/*
 * A plain stand-in for Firebase Cloud Messaging's service (Google's push service, which these
 * machines lack). The app's own service extends it and overrides onNewToken and
 * onMessageReceived; nothing here calls them, so tests call them on the app's service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
