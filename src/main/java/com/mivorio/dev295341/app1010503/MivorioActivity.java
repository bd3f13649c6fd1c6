package com.mivorio.dev295341.app1010503;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast list and episode screens: content view, toolbar, Up and screen analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds whether the caller has a parent screen to go Up to: the parent declared for it in the
     * manifest, if that is one of getParentClassNamesArray() other than the caller itself and its
     * class exists. The answer is kept, so each screen keeps one checker in a static field.
     * The style ("material" at every call) does not change the answer.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public ParentChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                boolean found = false;
                String parentName = null;
                try {
                    parentName = NavUtils.getParentActivityName(activity, activity.getComponentName());
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: no parent
                }
                String[] names = activity.getParentClassNamesArray();
                if (parentName != null && names != null) {
                    for (String name : names) {
                        if (name.equals(parentName) && !name.equals(activity.getClass().getName())) {
                            try {
                                Class.forName(name);
                                found = true;
                            } catch (ClassNotFoundException e) {
                                // Named but not part of this app
                            }
                        }
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * Runs after the subclass onCreate, so the views it inflated (e.g. from a ViewStub) exist.
     * -1, -1: no swatch colour, text colour from the toolbar theme.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Detail screens go back to the screen that opened them on Up.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Hook for reloading the banner; the base never fires it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * color: the toolbar colour, -1 for none; textColor: the tint for text and icons, -1 to take
     * it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
