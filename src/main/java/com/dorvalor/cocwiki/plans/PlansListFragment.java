/*
 * Hosts the scrolling list of plans for one loading mode, plus the upload, favourites and filter
 * actions. onCreateView builds the adapter, then either restores the pages saved by
 * onSaveInstanceState or starts a fresh load. A scroll listener requests the next page when the
 * last row of the last page comes into view. The loading flag makes sure only one such request
 * runs at a time. The filter dialog writes its values to the activity's preferences, then has the
 * adapter re-read them and reload from page 0.
 */
package com.dorvalor.cocwiki.plans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.List;

public class PlansListFragment extends Fragment {
    /**
     * Set by newInstance rather than through arguments, so it is saved with the instance state and
     * restored in onCreateView.
     */
    public Plan.PlansLoadingMode mode;
    PlansListAdapter adapter;
    /**
     * True while a next-page task runs; repeated onScroll calls during that time start no further
     * requests.
     */
    boolean loading = false;

    public static PlansListFragment newInstance(Plan.PlansLoadingMode mode) {
        PlansListFragment fragment = new PlansListFragment();
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_name);
        View v = inflater.inflate(R.layout.fragment_plans_list, container, false);
        final ListView listView = (ListView) v.findViewById(R.id.listView2);

        if (savedInstanceState != null) {
            // After recreation the field is unset, so the mode saved in onSaveInstanceState is
            // used.
            mode = (Plan.PlansLoadingMode) savedInstanceState.getSerializable("mode");
        }

        adapter = new PlansListAdapter((MainActivity) getActivity(), listView, mode);

        if (savedInstanceState == null) {
            adapter.reload();
        } else {
            // The saved value is the page list written in onSaveInstanceState; if none was saved,
            // a fresh load starts instead.
            adapter.plansLists = (List<Plan[]>) savedInstanceState.getSerializable("list");
            if (adapter.plansLists == null) {
                adapter.reload();
            }
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Nothing is checked before the first page has arrived.
                if (!loading && adapter.plansLists.size() > 0) {
                    // For example, with two full pages and last visible position 59, i is 29 and
                    // page is 1. That matches the last row of the last page, so page 2 is
                    // requested. With a short last page of 12 plans at positions 60 to 71, the
                    // request starts once position 71 is visible.
                    int i = listView.getLastVisiblePosition() % 30;
                    int j;
                    int page = listView.getLastVisiblePosition() / 30;

                    Plan[] currentPlansList = adapter.plansLists.get(adapter.plansLists.size() - 1);

                    if (currentPlansList != null) {
                        j = currentPlansList.length;

                        // load the next page once the last item of the last page is visible
                        if (page == adapter.plansLists.size() - 1 && i == j - 1) {
                            if (Utils.checkInternetConnection(getActivity())) {
                                Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
                            }
                            loading = true;
                            // The page count at request time; the result is appended only if it is
                            // unchanged, so a reload or another append in between keeps this page
                            // from landing at the wrong index.
                            final int pages = adapter.plansLists.size();
                            new AsyncTask<Void, Void, Plan[]>() {

                                @Override
                                protected Plan[] doInBackground(Void... params) {
                                    Plan[] result = null;
                                    try {
                                        if (getActivity() != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Page");
                                            // Logs the 1-based number of the page being requested.
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(adapter.plansLists.size() + 1));
                                            ((MainActivity) getActivity()).getFirebaseAnalytics().logEvent("view_item_list", bundle);
                                        }
                                        // The 0-based index of the next page equals the number of
                                        // pages already loaded.
                                        result = Plan.requestMostUsedPlansByFilter(mode, adapter.plansLists.size(), adapter.type_filter, adapter.level_filter, adapter.name_filter);
                                    } catch (Exception e) {
                                        Log.e(Utils.APP_TAG_LOG, Log.getStackTraceString(e));
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Plan[] result) {
                                    // An empty result is still appended; its length of zero makes
                                    // j - 1 equal -1, so no further page is requested.
                                    if (result == null) {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), R.string.not_found, Toast.LENGTH_LONG).show();
                                        }
                                    } else if (adapter.plansLists.size() == pages) {
                                        adapter.plansLists.add(result);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Cleared in every outcome, so scrolling can trigger the next
                                    // request again.
                                    loading = false;
                                }
                            }.execute();
                        }
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The adapter is null if no view was ever created; the pages go into the bundle so the
        // list can be restored without a new request.
        if (adapter != null) {
            bundle.putSerializable("list", (Serializable) adapter.plansLists);
        }
        bundle.putSerializable("mode", mode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only while visible, so a hidden list fragment adds no items to another screen's
        // menu.
        if (isVisible()) {
            inflater.inflate(R.menu.menu_main, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.upload:
                openUploadDialog();
                // Upload opens the dialog and then still passes the item on to the superclass for
                // the return value.
                break;
            case R.id.favorite_button:
                ((MainActivity) getActivity()).openFavorites();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openUploadDialog() {
        UploadDialogFragment uploadDialogFragment = new UploadDialogFragment();
        uploadDialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Prefills the dialog with the adapter's current filters; applying it saves them and reloads
     * the list from page 0.
     */
    public void openFilterDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.filter)
                    .setCancelable(true);
            final View layout = View.inflate(getActivity(), R.layout.dialog_filter, null);
            Spinner spinner = (Spinner) layout.findViewById(R.id.spinner);
            // This local spinner adapter shadows the field, so the plans adapter is reached
            // through this.adapter below.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            ((EditText) layout
                    .findViewById(R.id.name_filter))
                    .setText(this.adapter.name_filter == null ? "" : this.adapter.name_filter);
            ((EditText) layout
                    .findViewById(R.id.level_filter))
                    .setText((this.adapter.level_filter == 0 ? "" : this.adapter.level_filter).toString());
            // Spinner positions and PlanType ordinals are used interchangeably, with position 0
            // meaning no type filter.
            spinner.setSelection(this.adapter.type_filter == null ? 0 : this.adapter.type_filter.ordinal());
            builder.setView(layout)
                    .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("CommitPrefEdits")
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sP = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sP.edit();
                            String name_filter = ((EditText) layout.findViewById(R.id.name_filter)).getText().toString().trim();
                            // An empty name is stored as null, which means no name filter.
                            editor.putString("name_filter", name_filter.length() == 0 ? null : name_filter);
                            String level_filter = ((EditText) layout.findViewById(R.id.level_filter)).getText().toString();
                            try {
                                // Text that is not a number falls back to 0: "abc" gives 0, while
                                // "9" gives 9.
                                editor.putInt("level_filter", level_filter.length() == 0 ? 0 : Integer.valueOf(level_filter));
                            } catch (NumberFormatException e) {
                                editor.putInt("level_filter", 0);
                            }
                            int type = ((Spinner) layout.findViewById(R.id.spinner)).getSelectedItemPosition();
                            // Spinner positions map to PlanType values by index, and position 0
                            // maps to null.
                            editor.putString("type_filter", type == 0 ? null : Plan.PlanType.values()[type].toString());
                            // The synchronous commit makes the new values readable by
                            // reloadFilters on the next line.
                            editor.commit();
                            PlansListFragment.this.adapter.reloadFilters();
                            // Clears the loaded pages and fetches page 0 under the new filters.
                            PlansListFragment.this.adapter.reload();
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            builder.create().show();
        }
    }
}
