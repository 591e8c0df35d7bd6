/*
 * Process-wide application object that keeps a static reference to itself, starts Flurry
 * analytics, and initialises the device, configuration, favourite and booking singletons with the
 * application context before any screen runs. It registers itself with the process lifecycle so
 * that resume and stop events toggle a foreground flag, which other code can read through the
 * static accessor. It also reads the installed package's version name and passes it to the API
 * layer, keeping "0.0" when the lookup throws.
 */
package sg.com.obteza.smrtbookataxi;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import buuuk.ivan.util.DeviceUtil;

import com.flurry.android.FlurryAgent;

import sg.com.obteza.smrtbookataxi.manager.ConfigurationManager;

public class BookATaxiApplication extends Application implements LifecycleObserver {

    private static BookATaxiApplication sIntance;

    private boolean isAppInForeground;

    public static BookATaxiApplication getsIntance() {
        return sIntance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the manager init calls below, so code run during them already sees a
        // non-null instance from getsIntance.
        sIntance = this;

        FlurryAgent.init(this, getString(R.string.flurry_sdk_key));

        // Observing the process lifecycle, not a single activity, makes the flag follow the app as
        // a whole rather than any one screen.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        DeviceUtil.init(this.getApplicationContext());
        ConfigurationManager.getInstance().init(this.getApplicationContext());
        FavouriteManager.getInstance().init(this.getApplicationContext());
        BookingManager.getInstance().init(this.getApplicationContext());

        String versionName  = "0.0";
        try {
            String packageName = this.getPackageName();
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        APIManager.setAppVersion(versionName);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onForegroundStart() {
        isAppInForeground = true;
    }

    /**
     * Paired with ON_RESUME rather than ON_START, so the flag turns true when an activity resumes
     * and false only when the whole process stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onForegroundStop() {
        isAppInForeground = false;
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }
}
