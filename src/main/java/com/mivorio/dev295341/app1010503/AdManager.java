package com.mivorio.dev295341.app1010503;

import android.app.Activity;

/**
 * Stand-in for the ad service: there is no ad SDK here, so no ad is shown.
 */
public class AdManager {
    public static void release(Activity activity) {
    }
}
