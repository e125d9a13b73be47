package com.dorvalor.cocwiki.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The popular and recent lists, the next page and the filter. */
@RunWith(RobolectricTestRunner.class)
public class PlansListTest {
    /**
     * The tag is the one a FragmentPagerAdapter gives its page at this position: 0 for popular, 1
     * for recent.
     */
    static ListView list(MainActivity activity, int tab) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab)
                .getView().findViewById(R.id.listView2);
    }

    static String row(ListView list, int position, int view) {
        // Passing a null convertView makes the adapter build a fresh row, so any position can be
        // read, even one not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
    }

    @Test
    public void popularListShowsMostLikedFirstWithLevelIconNameAndType() throws Exception {
        MainActivity activity = Host.launch().get();
        // The Loading… toast is shown at start, before the list's page arrives.
        assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
        ListView list = list(activity, 0);
        // Rows must be laid out before getChildAt(0) returns one.
        Host.waitFor(() -> list.getChildCount() > 0);

        // A page holds 30 plans.
        assertEquals(30, list.getCount());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.level)).getDrawable());
        assertEquals("Anti-Giant Base 2", row(list, 0, R.id.name));
        assertEquals("Defense", row(list, 0, R.id.type));
    }

    @Test
    public void recentListShowsNewestFirst() throws Exception {
        MainActivity activity = Host.launch().get();
        ListView list = list(activity, 1);
        Host.waitFor(() -> list.getCount() > 0);

        assertEquals("Triangle Base 35", row(list, 0, R.id.name));
        assertEquals("Ladder Base 34", row(list, 1, R.id.name));
    }

    @Test
    public void scrollingToTheLastRowAppendsTheNextPageUntilAPageIsEmpty() throws Exception {
        MainActivity activity = Host.launch().get();
        ListView list = list(activity, 0);
        Host.waitFor(() -> list.getCount() == 30);

        // Selecting the 30th and last row asks for page 1, which holds five plans: 30 + 5 = 35.
        list.setSelection(29);
        Host.waitFor(() -> list.getCount() == 35);
        assertEquals("Anti-Giant Base 2", row(list, 0, R.id.name));

        // Page 2 is empty: it is appended, and no page after it is asked for.
        list.setSelection(34);
        // Requests so far: the two start pages, popular page 1 and now the empty popular page 2,
        // giving four.
        Host.waitFor(() -> Host.server.apiRequests == 4);
        // Leaving the last row and coming back must not ask for a page after the empty one.
        list.setSelection(0);
        list.setSelection(34);
        Host.settle();
        assertEquals(4, Host.server.apiRequests);
        assertEquals(35, list.getCount());
    }

    @Test
    public void filterIsStoredShownAgainAndReloadsTheList() throws Exception {
        MainActivity activity = Host.launch().get();
        ListView list = list(activity, 0);
        Host.waitFor(() -> list.getCount() == 30);

        AlertDialog dialog = openFilter(activity);
        ((EditText) dialog.findViewById(R.id.name_filter)).setText(" base 1 ");
        ((EditText) dialog.findViewById(R.id.level_filter)).setText("6");
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Name base 1, level 6 and type Farming leave one matching plan.
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals("Island Base 1", row(list, 0, R.id.name));
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("base 1", preferences.getString("name_filter", null));
        assertEquals(6, preferences.getInt("level_filter", 0));
        assertEquals("Farming", preferences.getString("type_filter", null));

        // Shown again; an emptied level drops the level filter.
        dialog = openFilter(activity);
        // The reopened dialog is filled from the stored preferences.
        assertEquals("base 1", ((EditText) dialog.findViewById(R.id.name_filter)).getText().toString());
        assertEquals("6", ((EditText) dialog.findViewById(R.id.level_filter)).getText().toString());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.level_filter)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> list.getCount() == 2);
        // The default of -1 proves that the emptied level was written as 0 rather than left out.
        assertEquals(0, preferences.getInt("level_filter", -1));
    }

    @Test
    public void applyTappedTwiceLoadsThePageOnce() throws Exception {
        MainActivity activity = Host.launch().get();
        ListView list = list(activity, 0);
        Host.waitFor(() -> list.getCount() == 30);

        AlertDialog dialog = openFilter(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for four requests in all, two of them from the start, before checking the result.
        Host.waitFor(() -> Host.server.apiRequests == 4);
        Host.settle();
        // The list holds one page of 30 rows, not the page added twice.
        assertEquals(30, list.getCount());
    }

    @Test
    public void filterMatchingNothingToastsNotFound() throws Exception {
        MainActivity activity = Host.launch().get();
        AlertDialog dialog = openFilter(activity);
        ((EditText) dialog.findViewById(R.id.name_filter)).setText("no such plan");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast()));
        // The list is emptied when nothing matches.
        assertEquals(0, list(activity, 0).getCount());
    }

    @Test
    public void unreachableWebsiteToastsNoConnection() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.waitFor(() -> list(activity, 0).getCount() == 30);
        Host.server.stop();

        openFilter(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "No connection".equals(ShadowToast.getTextOfLatestToast()));
        // The old page is cleared, leaving no rows.
        assertEquals(0, list(activity, 0).getCount());
    }

    static AlertDialog openFilter(MainActivity activity) throws Exception {
        // The floating button opens the filter dialog, which shows only after a pass of the main
        // looper.
        activity.findViewById(R.id.fab).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
