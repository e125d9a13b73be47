/*
 * Backs the plans ListView with plans held as a list of pages of 30. getCount sums the page
 * lengths, and both getView and the row click listener map a position to a page and an offset.
 * reload clears the pages and starts LoadMostUsedTask, which fetches page 0 with the current
 * filters and appends it. The filters come from the activity's private preferences, which the
 * filter dialog writes. PlansListFragment appends later pages itself and may replace the page list
 * from saved state.
 */
package com.dorvalor.cocwiki.plans;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class PlansListAdapter extends BaseAdapter {
    /**
     * Page k sits at index k; the position arithmetic assumes every page except the last holds
     * exactly 30 plans.
     */
    public List<Plan[]> plansLists = new LinkedList<Plan[]>();
    /**
     * Level icons indexed by level minus one, loaded once from the assets.
     */
    private Drawable[] images;
    private MainActivity activity;
    private ListView listView;
    public String name_filter;
    public Plan.PlanType type_filter;
    /**
     * Zero means no level filter, just as null means no name or type filter.
     */
    public int level_filter = 0;
    /**
     * The most recently started first-page task, kept so that a new reload can cancel it.
     */
    private LoadMostUsedTask task;
    private Plan.PlansLoadingMode mode;

    public PlansListAdapter(MainActivity activity, ListView view, Plan.PlansLoadingMode mode) {
        this(activity, view, mode, true);
    }

    public PlansListAdapter(MainActivity activity, ListView view, Plan.PlansLoadingMode mode, boolean loadFilters) {
        super();
        this.activity = activity;
        this.mode = mode;
        this.listView = view;
        images = new Drawable[Utils.COC_MAX_LEVEL];
        for (int i = 1; i <= Utils.COC_MAX_LEVEL; i++) {
            try {
                InputStream stream = activity.getAssets().open("levels/" + i + ".png");
                images[i - 1] = Drawable.createFromStream(stream, null);
                stream.close();
            } catch (IOException e) {
                // A missing level icon is only logged and leaves a null drawable at that index.
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        if (loadFilters) {
            reloadFilters();
        }
    }

    public void reloadFilters() {
        SharedPreferences sP = activity.getPreferences(Context.MODE_PRIVATE);
        name_filter = sP.getString("name_filter", null);
        level_filter = sP.getInt("level_filter", 0);
        String type = sP.getString("type_filter", null);
        // A null stored value means every plan type is shown.
        type_filter = type != null ? Plan.PlanType.valueOf(type) : null;
    }

    public void reload() {
        // The page list can be null after PlansListFragment restores it from a bundle that had no
        // list.
        if (this.plansLists == null) {
            this.plansLists = new LinkedList<Plan[]>();
        }
        this.plansLists.clear();
        // Notifying now empties the list on screen before the request finishes.
        notifyDataSetChanged();

        if (Utils.checkInternetConnection(activity)) {
            Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
        }

        // A task cancelled this way still finishes its request, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so its stale page is never appended.
        if (task != null) task.cancel(false);
        task = new LoadMostUsedTask();
        task.execute();
    }

    @Override
    public int getCount() {
        // Null pages are skipped; for example, pages of 30, 30 and 12 plans give 72 rows.
        int s = 0;

        if (this.plansLists != null) {
            for (int i = 0; i < this.plansLists.size(); i++) {
                Plan[] l = this.plansLists.get(i);
                if (l != null) {
                    s += l.length;
                }
            }
        }

        return s;
    }

    @Override
    public Object getItem(int position) {
        // Rows are resolved straight from plansLists in getView and ItemClickListener, so this is
        // not used for lookups.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.plans_list_item, parent, false) : convertView;
        if (convertView == null) {
            // The listener is attached only when a row is created, and it reads the row's position
            // at click time, so a recycled row still opens the right plan.
            item.setOnClickListener(new ItemClickListener());
        }
        // plans are loaded in pages of 30
        Plan[] page = this.plansLists.get(position / 30);
        if (page != null) {
            // For example, position 47 reads index 17 of page 1.
            Plan plan = page[position % 30];
            ImageView image = (ImageView) item.findViewById(R.id.level);
            // The plan's level must be from 1 to Utils.COC_MAX_LEVEL to index the icon array.
            image.setImageDrawable(images[plan.getLevel() - 1]);
            TextView text = (TextView) item.findViewById(R.id.name);
            text.setText(plan.getName());
            TextView type = (TextView) item.findViewById(R.id.type);
            type.setText(plan.getType().toLocalizedText(activity));
        }
        return item;
    }

    public class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = listView.getPositionForView(v);
            Plan plan = plansLists.get(position / 30)[position % 30];
            activity.openPlan(plan);
        }
    }

    private class LoadMostUsedTask extends AsyncTask<Void, Void, Plan[]> {
        @Override
        protected Plan[] doInBackground(Void... arg0) {
            Plan[] result = null;
            try {
                // Always requests page 0, using the filters as they are when the task runs.
                result = Plan.requestMostUsedPlansByFilter(mode, 0, type_filter, level_filter, name_filter);
            } catch (Exception e) {
                // Any failure yields null, which onPostExecute reports as no connection.
                Log.e(getClass().getName(), e.getMessage() == null ? "exception" : e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Plan[] result) {
            // Neither a failed nor an empty result adds a page, so the list stays empty after a
            // reload.
            if (result == null) {
                Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.length == 0) {
                Toast.makeText(activity, R.string.not_found, Toast.LENGTH_LONG).show();
                return;
            }
            // After a reload the list is empty, so this result becomes page 0.
            plansLists.add(result);
            notifyDataSetChanged();
        }
    }
}
