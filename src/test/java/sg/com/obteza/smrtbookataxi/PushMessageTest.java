package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sg.com.obteza.smrtbookataxi.util.PrefUtil;

public class PushMessageTest extends AppTestBase {

    @Test
    public void newTokenIsSentOnce() {
        BookATaxiMessagingService service = Robolectric.setupService(BookATaxiMessagingService.class);
        service.onNewToken("token-1");
        waitUntil("token-1 stored", () -> "token-1".equals(PrefUtil.loadStr(service, "PREF_GCM_KEY", "")));
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        waitUntil("token-2 stored", () -> "token-2".equals(PrefUtil.loadStr(service, "PREF_GCM_KEY", "")));
        assertEquals(Arrays.asList("token-1", "token-2"), server.tokens());
    }

    @Test
    public void messageShowsOnlyInTheForeground() {
        BookATaxiMessagingService service = Robolectric.setupService(BookATaxiMessagingService.class);
        ActivityController<WidgetHomeActivity> home = startHome();

        service.onMessageReceived(message("Taxi arriving", "SHA1001A is at the pickup point"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(shown);
        assertEquals("Taxi arriving", shadowOf(shown).getTitle().toString());
        assertEquals("SHA1001A is at the pickup point", shadowOf(shown).getMessage().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        service.onMessageReceived(new RemoteMessage(new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(BookATaxiApplication.getsIntance().isAppInForeground());
        int sent = shadowOf(service.getApplication()).getBroadcastIntents().size();
        service.onMessageReceived(message("Taxi arriving", "in the background"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(sent, shadowOf(service.getApplication()).getBroadcastIntents().size());
        waitForAsyncTasks();
    }

    private static RemoteMessage message(String title, String body) {
        Bundle extras = new Bundle();
        extras.putString("gcm.notification.title", title);
        extras.putString("gcm.notification.body", body);
        return new RemoteMessage(extras);
    }
}
