package com.dorvalor.cocwiki.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import me.relex.photodraweeview.PhotoDraweeView;

/** A plan, its menu, the favourites, back and up. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    /** Taps the first row of the popular list and waits until the plan's image is shown. */
    static PlanFragment openFirstPlan(MainActivity activity) throws Exception {
        // Tab 0 is the popular list.
        ListView list = PlansListTest.list(activity, 0);
        // Rows must be laid out before one can be clicked, since getChildAt returns only laid-out
        // child views.
        Host.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        return waitForImage(activity);
    }

    /**
     * Two waits are needed: the fragment transaction commits later on the main looper, and the
     * image then loads in the background.
     */
    static PlanFragment waitForImage(MainActivity activity) throws Exception {
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.central_space) instanceof PlanFragment);
        PlanFragment fragment = (PlanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.central_space);
        // The progress bar going to GONE is taken as the end of the image load.
        Host.waitFor(() -> fragment.getView().findViewById(R.id.plan_load_progress_bar).getVisibility() == View.GONE);
        return fragment;
    }

    static Menu menu(MainActivity activity) {
        // The menu is read from the toolbar view, where the activity's menu items live.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void tap(MainActivity activity, int item) throws Exception {
        // performIdentifierAction only returns false for an unknown item, so the item's presence
        // is checked first to make the failure plain.
        assertNotNull(menu(activity).findItem(item));
        menu(activity).performIdentifierAction(item, 0);
        // With a condition that always holds, waitFor makes exactly one 10 ms pass of the main
        // looper, which runs what the tap posted.
        Host.waitFor(() -> true);
    }

    /** Whether the analytics stand-in, which logs each event, was handed this event for a plan. */
    static boolean logged(String event, String planId) {
        // Each event is matched by its name followed by a space at the start of the message and by
        // item_id=<plan id> anywhere in it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ") && item.msg.contains("item_id=" + planId)) return true;
        }
        return false;
    }

    static boolean upShown(MainActivity activity) {
        // Up is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void tappedRowOpensThePlanImageOverTheListsAndZooms() throws Exception {
        MainActivity activity = Host.launch().get();
        PlanFragment fragment = openFirstPlan(activity);

        assertEquals("Anti-Giant Base 2", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        ViewGroup central = activity.findViewById(R.id.central_space);
        // The plan's view is the last child of the central space, so it is drawn over the lists.
        assertEquals(fragment.getView(), central.getChildAt(central.getChildCount() - 1));
        ZoomControls zoom = fragment.getView().findViewById(R.id.plan_zoom_controls);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        PhotoDraweeView image = fragment.getView().findViewById(R.id.plan_drawee_view);
        assertTrue(image.getHierarchy().hasImage());
        // The second zoom control raises the scale from 1 to 1.1, and the first one returns it to
        // 1, each within 1e-5.
        zoom.getChildAt(1).performClick();
        assertEquals(1.1f, image.getScale(), 1e-5);
        zoom.getChildAt(0).performClick();
        assertEquals(1f, image.getScale(), 1e-5);
        assertTrue(logged("view_item", "2"));
    }

    @Test
    public void shareSendsThePlanLinkAsPng() throws Exception {
        MainActivity activity = Host.launch().get();
        // A fake activity that takes ACTION_SEND of image/png is registered, so the share provider
        // has one target to offer.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "share.target";
        target.activityInfo.name = "share.target.Send";
        target.activityInfo.applicationInfo = activity.getApplicationInfo();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target);
        openFirstPlan(activity);

        // A PopupMenu serves only as a source of a SubMenu for the share provider to fill.
        SubMenu choices = new PopupMenu(activity, null).getMenu().addSubMenu("share");
        // onPrepareSubMenu fills the sub menu with the registered share targets, and the first one
        // is then tapped.
        MenuItemCompat.getActionProvider(menu(activity).findItem(R.id.menu_item_share)).onPrepareSubMenu(choices);
        choices.performIdentifierAction(choices.getItem(0).getItemId(), 0);

        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("image/png", shared.getType());
        assertEquals(Uri.parse("http://plans-host.example/plans/imgs/2.png"), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void likeStoresTheFavouriteAndCountsItThenDislikeUndoesBoth() throws Exception {
        MainActivity activity = Host.launch().get();
        openFirstPlan(activity);
        // The test opens the favourites database on the activity's context, so it sees what the
        // app wrote.
        FavoritesDb db = new FavoritesDb(activity);
        int likes = Host.server.likes(2);

        tap(activity, R.id.favor_button);
        assertEquals("Anti-Giant Base 2", db.findById(2).getName());
        Host.waitFor(() -> Host.server.likes(2) == likes + 1);
        assertTrue(logged("like", "2"));
        // After a like, the menu offers remove_favor_button in place of favor_button.
        assertNotNull(menu(activity).findItem(R.id.remove_favor_button));
        assertNull(menu(activity).findItem(R.id.favor_button));

        tap(activity, R.id.dislike);
        assertNull(db.findById(2));
        Host.waitFor(() -> Host.server.likes(2) == likes);
        assertNotNull(menu(activity).findItem(R.id.favor_button));
    }

    @Test
    public void removeFromFavouritesDeletesTheRowAndSendsNothing() throws Exception {
        MainActivity activity = Host.launch().get();
        openFirstPlan(activity);
        // The expected count after the like is the current one plus one, e.g. 5 becomes 6.
        int likes = Host.server.likes(2) + 1;
        tap(activity, R.id.favor_button);
        Host.waitFor(() -> Host.server.likes(2) == likes);

        tap(activity, R.id.remove_favor_button);
        assertNull(new FavoritesDb(activity).findById(2));
        assertNotNull(menu(activity).findItem(R.id.favor_button));
        // settle gives any background request time to arrive; the count must still equal the count
        // after the like.
        Host.settle();
        assertEquals(likes, Host.server.likes(2));
    }

    @Test
    public void favouritesListOpensOverTheListsAndItsRowOpensThePlan() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.waitFor(() -> PlansListTest.list(activity, 0).getCount() > 0);
        FavoritesDb db = new FavoritesDb(activity);
        // The first page of the popular list; entries 3 and 0 are added to the favourites, in that
        // order.
        Plan[] popular = ((PlansListAdapter) PlansListTest.list(activity, 0).getAdapter()).plansLists.get(0);
        db.addToFavorites(popular[3]);
        db.addToFavorites(popular[0]);

        tap(activity, R.id.favorite_button);
        assertEquals("Favourites", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertFalse(activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        ViewGroup central = activity.findViewById(R.id.central_space);
        // The favourites list is the last child of the central space, drawn over the lists.
        ListView favourites = (ListView) central.getChildAt(central.getChildCount() - 1);
        assertEquals(2, favourites.getCount());
        // The plan added first, popular entry 3, heads the list; row 1 is popular entry 0.
        assertEquals("Anti-Giant Base 14", PlansListTest.row(favourites, 0, R.id.name));
        assertEquals("Resource Hoarding", PlansListTest.row(favourites, 0, R.id.type));

        favourites.getChildAt(1).performClick();
        waitForImage(activity);
        assertEquals("Anti-Giant Base 2", activity.getTitle().toString());

        // Back: to the favourites, then to the lists.
        activity.onBackPressed();
        // The first back press leaves the plan for the favourites, whose title returns.
        Host.waitFor(() -> "Favourites".equals(activity.getTitle().toString()));
        activity.onBackPressed();
        // The second back press empties the back stack and brings the lists and their tabs back.
        Host.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Base Plans", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void favouritesListWithNoFavouritesIsEmpty() throws Exception {
        MainActivity activity = Host.launch().get();
        tap(activity, R.id.favorite_button);
        ViewGroup central = activity.findViewById(R.id.central_space);
        assertEquals(0, ((ListView) central.getChildAt(central.getChildCount() - 1)).getCount());
    }

    @Test
    public void upFromAPlanReturnsToTheListsAndBackThereClosesTheApp() throws Exception {
        MainActivity activity = Host.launch().get();
        openFirstPlan(activity);
        // Up is shown only while a plan is open.
        assertTrue(upShown(activity));

        // clickMenuItem returns true when the activity handles the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Host.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Base Plans", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(upShown(activity));

        // With the back stack empty, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
