/*
 * Settings screen that hosts the podcast preference fragment under a toolbar with an up button,
 * plus a static helper that reads the default play mode. The screen view is tracked on each start,
 * and the ad manager is released on each stop.
 */
package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Falls back to STREAM when no value is stored; a stored value must be a PlayMode constant
     * name, or valueOf rejects it.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        com.mivorio.dev295341.app1010503.PlayMode result = com.mivorio.dev295341.app1010503.PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String mode = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(mode);
        }
        return result;
    }

    protected Toolbar toolbar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so the container ends up holding a single fragment even when
        // the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // The layout may lack a toolbar; in that case the theme's action bar, if there is one, is
        // configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home (up) closes the screen instead of navigating to a parent; the call still falls
            // through to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onStart() {
        super.onStart();
        com.mivorio.dev295341.app1010503.Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override protected void onStop() {
        super.onStop();
        // Released on every stop, so moving the screen to the background frees it.
        com.mivorio.dev295341.app1010503.AdManager.release(this);
    }
}
