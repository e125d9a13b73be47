/*
 * Shows the saved favourite plans as a scrollable list. The adapter reads every row from
 * FavoritesDb once, when the view is created, and loads one town-hall image per level from the
 * app's assets. Each row shows the level image, name and localized type. A tap replaces the
 * activity's central_space container with a PlanFragment for that plan and pushes the change onto
 * the back stack, so Back returns to this list. The list is not reloaded while the view lives, so
 * changes to favourites show only when the view is created again.
 */
package com.dorvalor.cocwiki.plans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment, that loads and displays favourites plans list in scrollable list.
 */

@SuppressWarnings("ConstantConditions")
public class FavoritesListFragment extends Fragment {
    private ListView listView;

    public FavoritesListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate fragment layout
        View view = inflater.inflate(R.layout.fragment_plans_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView2);
        //Setting custom adapter to list view
        FavoritesListAdapter adapter = new FavoritesListAdapter(getActivity());
        listView.setAdapter(adapter);
        // Set activity title
        getActivity().setTitle(R.string.favourites);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so the favourites screen shows no options items.
        menu.clear();
    }

    /**
     * Custom adapter for favourites plans list.
     */
    private class FavoritesListAdapter extends BaseAdapter {
        /**
         * Snapshot of the favourites table taken in the constructor; an empty table gives a
         * zero-length array and so an empty list.
         */
        private Plan[] plans;
        private Drawable[] level_images;
        private Context context;

        public FavoritesListAdapter(Context context) {
            super();
            this.context = context;
            // Get TH level images from assets
            level_images = new Drawable[Utils.COC_MAX_LEVEL];
            // Level i is stored at index i-1, so level 1 uses levels/1.png in slot 0; a file that
            // fails to open leaves its slot null and is only logged.
            for (int i = 1; i <= Utils.COC_MAX_LEVEL; i++) {
                InputStream stream;
                try {
                    stream = context.getAssets().open("levels/" + i + ".png");
                    level_images[i-1] = Drawable.createFromStream(stream, null);
                    stream.close();
                } catch (IOException e) {
                    Log.e(getClass().getName(), e.getMessage());
                }
            }
            // Get favorites from DB
            FavoritesDb db = new FavoritesDb(context);
            plans = db.getFavorites();
            db.close();
        }

        @Override
        public int getCount() {
            return plans.length;
        }

        @Override
        public Object getItem(int position) {
            return plans[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;

            if (listItem == null) {
                listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.plans_list_item, parent, false);
            }

            // A new listener is set on every bind, including recycled rows; it resolves the
            // position at click time, so a recycled view still opens the plan it currently shows.
            listItem.setOnClickListener(new ItemClickListener());

            Plan plan = plans[position];

            ImageView level = (ImageView) listItem.findViewById(R.id.level);
            // A level outside 1..level_images.length, such as 0, gets no image instead of an
            // out-of-range index.
            int levelIndex = plan.getLevel() - 1;
            level.setImageDrawable(levelIndex >= 0 && levelIndex < level_images.length ? level_images[levelIndex] : null);

            TextView name = (TextView) listItem.findViewById(R.id.name);
            name.setText(plan.getName());

            TextView type = (TextView) listItem.findViewById(R.id.type);
            type.setText(plan.getType().toLocalizedText(context));

            return listItem;
        }

        private class ItemClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                int itemPosition = listView.getPositionForView(v);

                Plan plan = (Plan) getItem(itemPosition);

                Bundle bundle = new Bundle();
                bundle.putSerializable("plan", plan);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                PlanFragment fragment = new PlanFragment();
                fragment.setArguments(bundle);

                transaction.replace(R.id.central_space, fragment);
                // The back-stack entry lets MainActivity.onBackPressed pop back to this list.
                transaction.addToBackStack(null);
                transaction.commit();

                // Shows the up arrow, which MainActivity.onOptionsItemSelected treats as Back.
                if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }
}
