/*
 * Routes process lifecycle events to the application object by direct calls. Resume calls
 * onForegroundStart and stop calls onForegroundStop. When a MethodCallsLogger is passed, its
 * approveCall must agree before each call, which keeps one handler from running twice for the same
 * event. Every other event is ignored.
 */
package sg.com.obteza.smrtbookataxi;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class BookATaxiApplication_LifecycleAdapter implements GeneratedAdapter {

    final BookATaxiApplication mReceiver;

    BookATaxiApplication_LifecycleAdapter(BookATaxiApplication receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The receiver has no ON_ANY handler, so the ON_ANY pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onForegroundStart", 1)) {
                mReceiver.onForegroundStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onForegroundStop", 1)) {
                mReceiver.onForegroundStop();
            }
            return;
        }
    }
}
