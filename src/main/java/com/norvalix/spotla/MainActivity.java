/*
 * Starts the app by initialising SolleVel and BackendRequest before the layout is inflated, then
 * ties a three-page ViewPager to a TabLayout. The static currentTab outlives any one instance of
 * this activity, so a recreated MainActivity reopens on the tab last selected, and the first
 * launch opens on Home (index 1).
 */
package com.norvalix.spotla;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.fragments.HomeFragment;
import com.norvalix.spotla.fragments.MapFragment;
import com.norvalix.spotla.fragments.SettingsFragment;
import com.norvalix.spotla.network.BackendRequest;

/**
 * Launcher: the Map, Home and Settings tabs in a ViewPager, so each tab fragment is told through
 * setUserVisibleHint when it is shown. Opens on currentTab, which follows the selected tab.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the value survives the activity being recreated in the same process; it starts at
     * 1 again when the process starts.
     */
    public static int currentTab = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SolleVel.init(getApplicationContext());
        BackendRequest.init(this);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.vp_main);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.tl_main);
        tabs.setupWithViewPager(pager);
        // This is called before the listener is added, so restoring the tab does not pass through
        // onPageSelected.
        pager.setCurrentItem(currentTab);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }
        });
    }

    /**
     * Positions 0, 1 and 2 map to Map, Home and Settings in both getItem and getPageTitle; any
     * other position falls through to Settings.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its manager has no fragment for the position
         * yet, so each tab is normally built once.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MapFragment();
                case 1:
                    return new HomeFragment();
                default:
                    return new SettingsFragment();
            }
        }

        @Override
        public int getCount() {
            // Must match the cases above; a larger count with no new case would add extra Settings
            // pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_map);
                case 1:
                    return getString(R.string.tab_home);
                default:
                    return getString(R.string.tab_settings);
            }
        }
    }
}
