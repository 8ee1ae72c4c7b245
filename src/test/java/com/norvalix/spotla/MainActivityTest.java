/*
 * Starts MainActivity under Robolectric with the StandIns servers running. It checks the tab
 * titles and order, the pager's first page, the attached fragments, the buy layout for a
 * signed-out user, and that the SDK connection manager exists.
 */
package com.norvalix.spotla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.fragments.HomeFragment;
import com.norvalix.spotla.fragments.MapFragment;
import com.norvalix.spotla.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** The launcher shows the Map, Home and Settings tabs, opens on Home and brings the SDK up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheThreeTabsOnHomeWithTheSdkUp() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            // setup takes the activity through create, start and resume, so the fragments and the
            // SDK exist before the checks.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            TabLayout tabs = activity.findViewById(R.id.tl_main);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Map", tabs.getTabAt(0).getText().toString());
            assertEquals("Home", tabs.getTabAt(1).getText().toString());
            assertEquals("Settings", tabs.getTabAt(2).getText().toString());
            ViewPager pager = activity.findViewById(R.id.vp_main);
            // Index 1 is Home, matching the tab order checked above.
            assertEquals(1, pager.getCurrentItem());

            List<Class<?>> shown = new ArrayList<>();
            // The fragment order in the manager is not relied on, so presence is checked by class.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                shown.add(fragment.getClass());
            }
            assertTrue(shown.contains(MapFragment.class));
            assertTrue(shown.contains(HomeFragment.class));
            assertTrue(shown.contains(SettingsFragment.class));
            // Not signed in and no plan: Home shows the buy layout.
            assertNotNull(activity.findViewById(R.id.btn_buy));
            assertNotNull(SolleVel.getConnectionManager());

            // The launcher reopens on the tab last selected.
            tabs.getTabAt(2).select();
            // The static field is read right after select, so the change is made synchronously by
            // the tab selection.
            assertEquals(2, MainActivity.currentTab);
        }
    }
}
