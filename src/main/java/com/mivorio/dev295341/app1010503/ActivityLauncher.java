/*
 * Wraps one startActivity call in a Runnable, so AdManager.launch can run the launch after its
 * interstitial step. The activity and intent are fixed when the launcher is built.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdManager.launch.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override public void run() {
        activity.startActivity(intent);
    }
}
