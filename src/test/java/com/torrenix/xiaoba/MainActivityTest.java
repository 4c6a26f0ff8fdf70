/*
 * Robolectric tests for MainActivity's tab bar and options menu, plus a lifecycle check of
 * TestActivity. Each tab click is followed by idle, and assertShown then walks the support
 * fragment manager's list to check that the fragment for that tab is the only visible one. The
 * settings item is driven through onCreateOptionsMenu and onOptionsItemSelected, and the started
 * intent is read back from the shadow.
 */
package com.torrenix.xiaoba;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.torrenix.xiaoba.fragment.AlbumFragment;
import com.torrenix.xiaoba.fragment.DiscoverFragment;
import com.torrenix.xiaoba.fragment.FootprintFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /** Job 7: the three tabs switch their fragments; the overflow menu's settings item opens the settings. */
    @Test
    public void tabsSwitchAndMenuOpensSettings() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertShown(main, DiscoverFragment.class);

        main.findViewById(R.id.main_tab_album).performClick();
        // idle lets the work queued by the click run before the visibility check.
        idle();
        assertShown(main, AlbumFragment.class);
        main.findViewById(R.id.main_tab_footprint).performClick();
        idle();
        assertShown(main, FootprintFragment.class);
        main.findViewById(R.id.main_tab_discover).performClick();
        idle();
        assertShown(main, DiscoverFragment.class);
        // The count stays at three after returning to the discover tab, so revisiting a tab adds
        // no new fragment.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());

        // RoboMenu is an in-memory menu that onCreateOptionsMenu fills, so the settings item can
        // be found and passed in.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.main_settings);
        assertTrue(main.onOptionsItemSelected(settings));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    /** Only the fragment of the given class is shown; the others stay hidden. */
    private static void assertShown(MainActivity main, Class<? extends Fragment> shown) {
        boolean found = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The list from getFragments may hold null slots, which would throw on getClass.
            if (fragment != null) {
                found |= fragment.getClass() == shown;
                // A fragment must be visible exactly when its class is the expected one.
                assertEquals(fragment.getClass() == shown, fragment.isVisible());
            }
        }
        // Without this, a list where every fragment is hidden would pass.
        assertTrue(found);
    }

    /** Job 22: TestActivity opens and closes cleanly. */
    @Test
    public void testActivityOpensAndCloses() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        controller.get().finish();
        controller.pause().stop().destroy();
        // finish alone does not destroy; the controller has to drive pause, stop and destroy.
        assertTrue(controller.get().isDestroyed());
    }
}
