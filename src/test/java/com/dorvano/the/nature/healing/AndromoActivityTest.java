/*
 * Robolectric tests of AndromoActivity's Up navigation. Screen reads its parent class names from a
 * static field, and each test sets that field before building the screen. Each test then checks
 * whether the action bar shows the Up arrow and what selecting android.R.id.home does.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** The parent level of the test screen. */
    public static class Home extends Activity {
    }

    /**
     * A minimal AndromoActivity: plain FrameLayout content, fixed analytics names and the toolbar
     * on. Whether the parent is reachable is left to ParentChecker with "material".
     */
    public static class Screen extends AndromoActivity {
        /**
         * Static so that a test can set it before Robolectric creates the activity; setupActivity
         * must come after it.
         */
        static String[] parents;
        private static final ParentChecker parentChecker = new ParentChecker();

        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
    }

    @Test
    public void upStartsTheParentScreenWhenItIsReachable() {
        // Home is a real class in this test, so the parent resolves and the Up arrow is expected.
        Screen.parents = new String[] { Home.class.getName() };
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing Home and clears the activities above it,
        // instead of stacking a new Home.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void upClosesTheScreenWithoutAParent() {
        // A class name with no class behind it leaves no Up arrow. Home then finishes the screen
        // without starting anything.
        Screen.parents = new String[] { "com.dorvano.the.nature.healing.NoSuchScreen" };
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertFalse((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
