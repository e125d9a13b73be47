/*
 * Hosts the main screen: a two-tab ViewPager of plan lists (popular, recent) with a floating
 * button that opens the current tab's filter dialog. openPlan and openFavorites place a fragment
 * in central_space on the back stack. They hide the tabs and button and switch the container's
 * layout behavior. onBackPressed restores that main layout when the last entry is popped. A static
 * upload task and a static foreground flag let upload results be shown as dialogs only while the
 * activity is resumed. The analytics instance is fetched in onStart, so openPlan and openFavorites
 * must not run before it.
 */
package com.dorvalor.cocwiki.plans;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Main activity, that contains all fragments.
 */

public class MainActivity extends AppCompatActivity implements UploadPlanTaskListener {
    private TabLayout mTabLayout;
    private FrameLayout mCentralSpace;
    private FloatingActionButton mFAB;
    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    /**
     * Static, so it outlives activity recreation; onCreate re-attaches the new activity as its
     * listener.
     */
    public static UploadPlanTask task = null;
    /**
     * Set true in onResume and false in onPause; onTaskFinished shows dialogs only when it is
     * true.
     */
    private static boolean mIsActive = false;
    /**
     * Null until onStart; openPlan and openFavorites log through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mCentralSpace = (FrameLayout) findViewById(R.id.central_space);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mFAB = (FloatingActionButton) findViewById(R.id.fab);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One state row and one color give the button that single tint; Context.getColor
            // exists only from API 23, so older devices read it through Resources.
            mFAB.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{
                    getColor(R.color.floating_filter_button_color)}));
        }
        else {
            mFAB.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{
                    getResources().getColor(R.color.floating_filter_button_color)}));
        }

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // Switch open filter dialog action on page change
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(final int position) {
                    mFAB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlansListFragment fragment = (PlansListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
                            fragment.openFilterDialog();
                        }
                    });
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            };

            mViewPager.addOnPageChangeListener(listener);
            mViewPager.setCurrentItem(0);
            // Called directly so the button is bound to page 0 without waiting for a page change.
            listener.onPageSelected(0);
        }

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        if (mTabLayout != null) {
            mTabLayout.setupWithViewPager(mViewPager);
        }

        // Reattaches a still-running upload so its result reaches this instance rather than a
        // destroyed one.
        if (task != null) task.setListener(this);

        // A restored state with back-stack entries means a plan or favourites screen is showing,
        // so the layout that openPlan and openFavorites set up is applied again.
        if (savedInstanceState != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mFAB.setVisibility(View.INVISIBLE);
            mAppBarLayout.setExpanded(true, false);
            mTabLayout.setVisibility(View.GONE);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
            params.setScrollFlags(0);
            ((CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams()).setBehavior(new PlanFragment.LayoutBehavior());
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        if (mAdView != null) {
            // The ad is requested only when online; otherwise the view is removed and the
            // content's bottom padding is set to 0.
            if (Utils.checkInternetConnection(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            else {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                mCentralSpace.setPadding(mCentralSpace.getPaddingLeft(), mCentralSpace.getPaddingTop(), mCentralSpace.getPaddingRight(), 0);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetched here rather than in onCreate, so it is ready for the open methods by the time
        // the activity is visible.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // With 0 entries the activity finishes; with 1 the main layout is restored and control
        // falls through to default to pop; with 2 or more, e.g. a plan opened from favourites,
        // only the top entry is popped and the layout is left as is.
        switch (getSupportFragmentManager().getBackStackEntryCount()) {
            // Close application on activity back pressed
            case 0:
                finish();
                break;
            case 1:
                mFAB.show();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                setTitle(R.string.app_name);
                mAppBarLayout.setExpanded(true, true);
                mTabLayout.setVisibility(View.VISIBLE);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
                // Restores scrolling of the toolbar with the content; setLayoutParams below is
                // needed for the change to take effect.
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                mToolbar.setLayoutParams(params);
                ((CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams()).setBehavior(new PlanFragment.LayoutBehavior());
                ((CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior());
                // Clears any offset and margins left on the container while a plan was shown.
                mCentralSpace.setTranslationY(0f);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                mCentralSpace.setLayoutParams(layoutParams);
            default:
                try {
                    // popBackStack throws IllegalStateException if called after the state has been
                    // saved; the error is logged instead of crashing.
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    Log.w(Utils.APP_TAG_LOG, e.getMessage());
                }
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow acts exactly like the Back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActive = true;
    }

    /**
     * Opens plan fragment with supplied plan.
     * @param plan - {@link Plan} object to view
     */
    public void openPlan(Plan plan) {
        // Hides the filter button, which only applies to the tab lists.
        mFAB.hide();

        Bundle bundle = new Bundle();
        bundle.putSerializable("plan", plan);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        PlanFragment fragment = new PlanFragment();
        fragment.setArguments(bundle);

        // Tagged "plan", the same tag openFavorites uses.
        transaction.replace(R.id.central_space, fragment, "plan");
        transaction.addToBackStack(null);
        transaction.commit();

        ((CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams()).setBehavior(new PlanFragment.LayoutBehavior());
        // Tabs are hidden until onBackPressed pops the last entry.
        mTabLayout.setVisibility(View.GONE);
        mAppBarLayout.setExpanded(true, true);

        Bundle mFirebaseAnalyticsBundle = new Bundle();
        mFirebaseAnalyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Plan");
        mFirebaseAnalyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.getId()));
        // Logs a view_item event with the plan ID; mFirebaseAnalytics must already be set by
        // onStart.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, mFirebaseAnalyticsBundle);
    }

    /**
     * Opens favourites plans fragment.
     */
    public void openFavorites() {
        mFAB.hide();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        FavoritesListFragment fragment = new FavoritesListFragment();

        transaction.replace(R.id.central_space, fragment, "plan");
        transaction.addToBackStack(null);
        transaction.commit();

        ((CoordinatorLayout.LayoutParams) mCentralSpace.getLayoutParams()).setBehavior(new PlanFragment.LayoutBehavior());
        mTabLayout.setVisibility(View.GONE);
        mAppBarLayout.setExpanded(true, true);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // Flags 0 keep the toolbar fixed while the favourites list scrolls; onBackPressed sets the
        // scroll flags again.
        params.setScrollFlags(0);

        // The up arrow is handled in onOptionsItemSelected as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle mFirebaseAnalyticsBundle = new Bundle();
        mFirebaseAnalyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Favorites");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, mFirebaseAnalyticsBundle);
    }

    @Override
    public void onTaskFinished(boolean result) {
        // If the activity is paused, the result is dropped and no dialog is shown.
        if (mIsActive) {
            if (result) {
                // The empty OK listener only closes the dialog, which AlertDialog does by default
                // on a button press.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.success)
                        .setMessage(R.string.successfully_uploaded)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.plan_uploading_failed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Cache of the two page fragments, filled lazily by getItem; its size matches getCount.
         */
        private PlansListFragment[] fragments;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new PlansListFragment[2];
        }

        @Override
        public Fragment getItem(final int position) {
            // Position 0 gets the POPULAR list and position 1 the RECENT list.
            if (fragments[position] == null) fragments[position] = PlansListFragment.newInstance(position == 0 ? Plan.PlansLoadingMode.POPULAR : Plan.PlansLoadingMode.RECENT);
            // Binds the button to the popular list's filter dialog when page 0 is created, before
            // any page change is reported.
            if (position == 0) {
                mFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragments[position].openFilterDialog();
                    }
                });
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 has no title and returns null.
            switch (position) {
                case 0:
                    return getString(R.string.popular);
                case 1:
                    return getString(R.string.recent);
            }
            return null;
        }
    }
}
