/*
 * Shared base for the app's screens. onCreate asks the subclass for its layout, then configures
 * the support action bar: it hides the bar when the toolbar is disabled and shows the Up arrow
 * only when the screen is reachable from the launcher. Choosing Up returns to Activity000 and
 * finishes this screen. Subclasses supply the layout, the launcher's class list and the
 * reachability test; the remaining hooks return fixed defaults they may override.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout and title, and shows Up, which goes back
 * to the launcher, on a screen the launcher lists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can go Up to the launcher: the launcher lists its class. */
    public static class ParentNavigation {
        /** The navigation style named by the caller does not change the answer. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // True only for an AndromoActivity whose own fully qualified class name appears in the
            // array it returns; for example, Audio575158 passes when activity_000_classes holds
            // its full name.
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before a subclass's own onCreate code continues, so that code can already find its
        // views with findViewById.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            // The Up flag is set even when the bar is hidden, and it uses the same
            // isParentReachable test as onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The classes the launcher lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called with the toolbar's colours once they are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called when ads that were held back may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** Shows the menu the screen inflated; common entries are not added here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a launcher already in the task and closes the screens above it
            // rather than stacking a new launcher; finish then closes this screen as well.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Keeps the screen in its current orientation, as while a dialog shows. */
    void lockScreenOrientation() {
        // Maps the current configuration to a fixed request. Landscape stays landscape; anything
        // else, including an undefined orientation, is pinned to portrait.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    void unlockScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
