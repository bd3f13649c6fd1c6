package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad SDK here, so no ad is shown.
 * The ad container is hidden, and a launch "after the interstitial" runs at once.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void launch(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void refresh() {
    }

    public static void release(Activity activity) {
    }
}
