package sg.com.obteza.smrtbookataxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import taxiapi.TaxiApiServer;

/**
 * The app's start, with Robolectric as its host (README): starts the application and the launcher
 * activity that the manifest names, against the API stand-in, and saves a screenshot of the home
 * screen to target/home-screen.png. It points the app at a running stand-in given by
 * -Dhttp.proxyHost/-Dhttp.proxyPort, or else starts one on a free port of this machine.
 * It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TaxiApiServer server = null;
        if (System.getProperty("http.proxyPort") == null) {
            server = new TaxiApiServer("3.3.4").start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // The home screen loads status, categories, payment types and alerts in the background.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View screen = activity.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Home screen of " + launcher.getName() + " saved to target/home-screen.png");
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
