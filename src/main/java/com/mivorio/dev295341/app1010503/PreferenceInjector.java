package com.mivorio.dev295341.app1010503;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Hook for preferences added at run time. This app adds none.
 */
public class PreferenceInjector {
    public static void inject(PreferenceFragmentCompat fragment) {
    }
}
