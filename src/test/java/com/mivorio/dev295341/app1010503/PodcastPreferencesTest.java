/*
 * Checks that the default play mode is STREAM before anything is chosen, that the preferences
 * screen shows it as "Stream", and that picking DOWNLOAD there changes both the summary and what
 * getDefaultPlayMode returns.
 */
package com.mivorio.dev295341.app1010503;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeDefaultsToStreamAndFollowsTheList() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // Looked up by key in the fragment hosted in podcast_pref_content, after setup() has taken
        // the activity through create, start and resume.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // The list stores enum names, so the value is PlayMode.DOWNLOAD.name(); getDefaultPlayMode
        // then reads it back.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
