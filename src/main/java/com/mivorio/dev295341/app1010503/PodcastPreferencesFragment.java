package com.mivorio.dev295341.app1010503;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override public final void a() {
        //load preferences from a resource
        a(R.xml.podcast_prefs);

        PreferenceInjector.inject(this);

        // Assigned here and used in onResume without a null check, so the key must exist in
        // podcast_prefs.
        playModePreference = (ListPreference) a_4.c.c("DEFAULT_PLAY_MODE");

    }

    @Override public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only ListPreference keys are handled. Other keys and unknown keys (null from lookup) are
     * ignored.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = a((key));
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;
            lp.a(lp.f());
        }
    }
}
