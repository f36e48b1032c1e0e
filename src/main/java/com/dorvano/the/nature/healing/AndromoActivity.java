package com.dorvano.the.nature.healing;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens, on the framework Activity and its action bar. onCreate sets the
 * screen's layout through the setContentView() hook and sets up the action bar; Up (the home
 * button, shown when isParentReachable()) goes to the parent screen named by
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * Tells whether a screen has a parent (home) screen to go Up to: one of the classes named by
     * its getParentClassNamesArray() exists. Shared by all instances of a screen.
     */
    public static class ParentChecker
    {
        /**
         * True when a parent screen of activity can be reached. flavor names the look of the
         * screens ("material" everywhere); the parent does not depend on it.
         */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            return findParent(activity) != null;
        }

        /** The first class named by getParentClassNamesArray() that exists, else null. */
        private static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // initialize is false, so the class is loaded without running its static
                    // initializers. The first name that loads wins, so the array order sets the
                    // priority.
                    return Class.forName(name, false, activity.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next name
                }
            }
            // Null when the array is empty or no name loads; Up then closes the screen instead.
            return null;
        }
    }

    /** Sets the screen's layout; called by onCreate right after the framework's onCreate. */
    protected abstract void setContentView();

    /** The screen's name for analytics. No analytics service is used: the base reports it nowhere. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics; like the title, reported nowhere. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen sets window colours itself; the base never changes them. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the parent (home) level, the Up target. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of a list; the base treats all screens alike. */
    protected abstract boolean isDetailActivity();

    /** Whether Up to the parent screen is possible; the action bar then shows Up. */
    protected abstract boolean isParentReachable();

    /** Whether the screen has the action bar set up (Up, title). */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once after creation with the title bar's colours: color for the bar behind the
     * controls, or -1 for none; textColor for their icons and text.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once after creation to reload the screen's ad. */
    public void onDelayedAdLoad() {
    }

    /** Object to keep across a configuration change; none here. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** The framework's hook for a configuration change; it calls the screens' own. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Shows the title in the action bar, or as the window title when there is none. */
    protected void setToolbarTitle(int resId) {
        // getActionBar() is null when the theme gives the window no action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /** Ends the screens' onCreateOptionsMenu(Menu) once they have inflated their menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The answer for menu is the framework's default one.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            // With no action bar the Up button is never shown, whatever isParentReachable() says.
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The screen's views exist now, so the colours and the ad can be applied to them. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // The colour callback needs the action bar's themed context, so it is skipped without a
        // bar. The ad load below runs either way.
        if (isToolbarEnabled() && actionBar != null)
            onToolbarSwatchReady(-1, ThemeUtils.getTextColor(actionBar.getThemedContext()));
        onDelayedAdLoad();
    }

    /** Up (the home button) brings the parent screen back to the top, or closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item but Up goes to the framework's default handling.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        Class<?> parent = ParentChecker.findParent(this);
        // CLEAR_TOP closes the screens above the parent when the parent is already in the task.
        if (parent != null)
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            finish();
        // Up is consumed in both branches.
        return true;
    }
}
