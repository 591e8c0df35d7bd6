/*
 * A plain stand-in for the Flurry analytics SDK: the served versions lack init(Context, String),
 * which the app calls, and these machines must send nothing anywhere. Each call is only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init (nothing is sent)");
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "onError " + errorId + ": " + message + " in " + errorClass);
    }
}
