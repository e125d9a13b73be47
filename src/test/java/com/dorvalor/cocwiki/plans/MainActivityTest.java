package com.dorvalor.cocwiki.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsToolbarTabsListsFilterButtonAndAd() throws Exception {
        MainActivity activity = Host.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.getSupportActionBar().setSubtitle("on the toolbar");
        assertEquals("on the toolbar", toolbar.getSubtitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText().toString());
        assertEquals("Recent", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(0) instanceof PlansListFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlansListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertNotNull(activity.findViewById(R.id.adView));
    }
}
