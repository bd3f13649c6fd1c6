package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service: there is no analytics SDK here, so events are only logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackScreen(Activity activity, String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }
}
