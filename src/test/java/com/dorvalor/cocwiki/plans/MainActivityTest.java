package com.dorvalor.cocwiki.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsToolbarTabsListsFilterButtonAndAd() throws Exception {
        MainActivity activity = Host.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The subtitle is set through the support action bar and read back from the toolbar view;
        // the two match only if the activity installed this toolbar as its action bar.
        activity.getSupportActionBar().setSubtitle("on the toolbar");
        assertEquals("on the toolbar", toolbar.getSubtitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText().toString());
        assertEquals("Recent", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The first fragment in the manager must be a list fragment, the page the pager shows
        // first.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PlansListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // A non-null request shows that the ad view was asked to load an ad while a network was
        // present.
        assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
    }

    @Test
    public void offlineStartRemovesTheAdAndItsPadding() throws Exception {
        // prepare is used rather than launch, so the network can be cut before the activity is
        // created and reads it.
        Application app = Host.prepare();
        // With no active network info, the connectivity manager reports no network to the activity
        // at creation.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The ad view is taken out of the hierarchy, not just hidden, so findViewById finds
        // nothing; its bottom padding on the central space goes to zero with it.
        assertNull(activity.findViewById(R.id.adView));
        assertEquals(0, activity.findViewById(R.id.central_space).getPaddingBottom());
    }

    @Test
    public void recreationKeepsLoadedPagesModesAndTheOpenPlan() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        // Both lists hold their first page of 30 before the plan opens; these two page loads are
        // the two API requests counted at the end.
        Host.waitFor(() -> PlansListTest.list(controller.get(), 0).getCount() == 30
                && PlansListTest.list(controller.get(), 1).getCount() == 30);
        PlanTest.openFirstPlan(controller.get());

        // recreate destroys the activity and builds a new one from its saved state, on the same
        // controller.
        MainActivity activity = controller.recreate().get();
        PlanTest.waitForImage(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        activity.onBackPressed();
        Host.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // The first rows match the start's popular and recent order, so the restored lists kept
        // their pages.
        assertEquals("Anti-Giant Base 2", PlansListTest.row(PlansListTest.list(activity, 0), 0, R.id.name));
        assertEquals("Triangle Base 35", PlansListTest.row(PlansListTest.list(activity, 1), 0, R.id.name));
        // The tag is the one a FragmentPagerAdapter gives its page at position 1; that page must
        // come back in RECENT mode.
        assertEquals(Plan.PlansLoadingMode.RECENT, ((PlansListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")).mode);
        assertEquals(2, Host.server.apiRequests);
    }

    @Test
    public void recreationKeepsUploadFieldsAndHandsTheRunningUploadToTheNewActivity() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        AlertDialog dialog = UploadTest.openUpload(controller.get());
        // Level 4, name Keep, spinner position 3; the first send happens before the permission is
        // granted.
        UploadTest.fill(dialog, "4", "Keep", 3);
        UploadTest.send(dialog);

        MainActivity activity = controller.recreate().get();
        UploadDialogFragment upload = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UploadDialogFragment) upload = (UploadDialogFragment) fragment;
        }
        // If no UploadDialogFragment survived, upload stays null and this line fails the test.
        assertEquals("Keep", upload.name);
        assertEquals(4, upload.level);
        // Spinner position 3 comes back as the Hybrid type.
        assertEquals(Plan.PlanType.Hybrid, upload.type);

        // The upload runs only once the activity has been recreated again.
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask handed to the executor is only stored in held, so the upload cannot
        // finish before the second recreation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // With the permission granted, the send goes straight on to the image picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UploadTest.send((AlertDialog) upload.getDialog());
        UploadTest.pick(activity);
        MainActivity next = controller.recreate().get();
        // Each held task runs on its own thread, only after the newest activity exists.
        held.forEach(r -> new Thread(r).start());

        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Success".equals(UploadTest.title(ShadowDialog.getLatestDialog())));
        // The dialog's context may be a wrapper around the activity, so base contexts are
        // unwrapped until an Activity is reached; it must be the newest one, not the activity that
        // started the upload.
        Context owner = ShadowDialog.getLatestDialog().getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertEquals(next, owner);
    }
}
