/*
 * Defines the shared base of the app's screens. Each subclass fills in the abstract hooks that
 * describe the screen, and onCreate lays out the screen through the setContentView() hook. Once
 * the screen is built, the theme's primary and accent colours are resolved and passed to
 * onToolbarSwatchReady, which subclasses may override. The lifecycle fixes the order: layout
 * first, colours after.
 */
package com.telnevel.shelton.music;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate builds the content through the setContentView() hook, the
 * action bar is the toolbar, and once the screen is built onToolbarSwatchReady gets the theme's
 * primary and accent colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent activity to go up to. */
    public static class ParentChecker {
        /**
         * The style argument plays no part; the answer rests only on whether the activity's
         * manifest entry names a parent.
         */
        public boolean check(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework's onCreate must run before the layout is set, so the hook always sees an
        // initialised activity.
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and any state restore, so a subclass receiving the
        // colours already has its views and toolbar.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Screens without an action bar have no title to set, so the call does nothing on them.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * This does nothing by default; a subclass overrides it to tint its own views.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * This returns whatever the framework's onCreateOptionsMenu(menu) returns; inflater and extra
     * are not used here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extra) {
        return super.onCreateOptionsMenu(menu);
    }
}
