package sg.com.obteza.smrtbookataxi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import taxiapi.TaxiApiServer;

/**
 * Starts the API stand-in on a free port of this machine and points the app's HTTP at it through
 * the JVM's proxy settings, so APIManager's URLs stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected TaxiApiServer server;

    /** The stand-in's newest app version and fleet; a test class may override them. */
    protected TaxiApiServer newServer() {
        return new TaxiApiServer("3.3.4");
    }

    @Before
    public void startServer() {
        server = newServer().start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The launcher activity that the manifest names, started and resumed. */
    protected static ActivityController<WidgetHomeActivity> startHome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(WidgetHomeActivity.class, launch).setup();
    }

    /** The activity that the given one started last, built from its intent and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Clicks a button of the latest dialog: android.R.id.button1 positive, button2 negative, button3 neutral. */
    protected static Dialog clickLatestDialogButton(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        View button = dialog.findViewById(buttonId);
        assertNotNull("dialog has no such button", button);
        button.performClick();
        idle();
        return dialog;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far, which run one at a time, then runs what they posted. */
    protected static void waitForAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil("the AsyncTasks queued so far", done::get);
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of one of a dialog's views, e.g. android.R.id.title, or null. */
    protected static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The dialog's views of a type, in layout order. */
    protected static <T extends View> List<T> viewsOf(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }
}
