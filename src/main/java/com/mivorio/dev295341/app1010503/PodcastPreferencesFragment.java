/*
 * Preference screen built from an XML resource that keeps each list preference's summary showing
 * its chosen entry. It listens to the default shared preferences only between onResume and
 * onPause, and it refreshes the play-mode summary on every resume.
 */
package com.mivorio.dev295341.app1010503;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        //load preferences from a resource
        addPreferencesFromResource(R.xml.podcast_prefs);

        // Runs after the XML is loaded, so the preferences it looks up already exist.
        PreferenceInjector.inject(this);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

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
        // Refreshed here because values may have changed while no listener was registered.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // findPreference gives null for keys outside this screen, and null fails the instanceof
        // test, so such changes are ignored.
        Preference pref = findPreference((key));
        if (pref instanceof ListPreference) {
            ListPreference lp = (ListPreference) pref;
            lp.setSummary(lp.getEntry());
        }
    }
}
