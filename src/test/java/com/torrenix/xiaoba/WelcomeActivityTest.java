/*
 * Checks both first-start paths of the welcome screen. On a first build, the guide pager has four
 * pages, and the enter button is hidden until the last page; the button opens login and finishes
 * the welcome screen. A second build with no stored login goes straight to login.
 */
package com.torrenix.xiaoba;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {

    /** Job 1: the first start shows the four guide pages; the enter button opens the login screen. */
    @Test
    public void firstStartShowsGuideThenLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_guide_pager);
        View enter = welcome.findViewById(R.id.btn_enter_app);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, enter.getVisibility());
        // Page 2 is the second-to-last page, and the button must still be hidden there.
        pager.setCurrentItem(2);
        assertEquals(View.GONE, enter.getVisibility());
        // Only the last index, 3, shows the button.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, enter.getVisibility());

        enter.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** Job 2: a later start with no stored login opens the login screen. */
    @Test
    public void laterStartWithoutLoginOpensLogin() {
        // The first build is the first start; only the second instance's started activity is
        // checked.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
