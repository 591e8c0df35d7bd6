package sg.com.obteza.smrtbookataxi;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.pm.ProviderInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part under Robolectric, for the tests and the start: each run is a fresh start of the
 * app, as a new process on a device is. Robolectric keeps one class loader across tests and
 * starts none of the manifest's providers, so this clears the statics that a new process would
 * not have and attaches ProcessLifecycleOwnerInitializer, as the manifest's provider does on a
 * device, before the app's own onCreate.
 */
public class TestBookATaxiApplication extends BookATaxiApplication {

    @Override
    public void onCreate() {
        try {
            Class<?> dispatcher = Class.forName("android.arch.lifecycle.LifecycleDispatcher");
            ((AtomicBoolean) field(dispatcher, "sInitialized").get(null)).set(false);
            Object owner = ProcessLifecycleOwner.get();
            field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(owner, 0);
            field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(owner, 0);
            field(ProcessLifecycleOwner.class, "mPauseSent").setBoolean(owner, true);
            field(ProcessLifecycleOwner.class, "mStopSent").setBoolean(owner, true);
            field(ProcessLifecycleOwner.class, "mRegistry").set(owner, new LifecycleRegistry((ProcessLifecycleOwner) owner));

            BookingManager.getInstance().deinit();
            field(BookingManager.class, "_db").set(BookingManager.getInstance(), null);
            FavouriteManager.getInstance().deinit();
            field(FavouriteManager.class, "_db").set(FavouriteManager.getInstance(), null);
            for (String name : new String[] {"taxiCategoryList", "paymentTypeList", "taxiPreferences"}) {
                field(APIManager.class, name).set(APIManager.getInstance(), null);
            }
            field(APIManager.class, "online").setBoolean(null, false);
            APIManager.intervalInSeconds = 10;
            APIManager.voucherNumber = "";
            WidgetHomeActivity.userOutsideSingapore = false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".lifecycle-trojan";
        new ProcessLifecycleOwnerInitializer().attachInfo(this, info);
        super.onCreate();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
