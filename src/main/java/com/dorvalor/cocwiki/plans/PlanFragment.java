/*
 * Shows one plan image from its link in a zoomable photo view, with zoom buttons, sharing and
 * favourite actions in the options menu. The plan arrives serialized in the fragment arguments and
 * is read in onCreate. The favourites database opened there is queried each time the menu is built
 * and closed in onDestroy. Favourite actions change the database and then call
 * invalidateOptionsMenu, so the menu is rebuilt with the matching favourite items. LayoutBehavior
 * lets a CoordinatorLayout keep a FrameLayout positioned below the app bar.
 */
package com.dorvalor.cocwiki.plans;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.relex.photodraweeview.PhotoDraweeView;

public class PlanFragment extends Fragment {
    /**
     * Set once in onCreate and read by the view setup, the menu and every menu action.
     */
    private Plan plan;
    /**
     * Opened in onCreate and closed in onDestroy; every favourite lookup and change between them
     * goes through this instance.
     */
    FavoritesDb db;

    public PlanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        db = new FavoritesDb(getActivity());
        // The caller must put a Plan under the key "plan"; every later method dereferences it.
        plan = (Plan) getArguments().getSerializable("plan");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_plan, container, false);

        final ZoomControls zoomControls = (ZoomControls) v.findViewById(R.id.plan_zoom_controls);
        // The zoom buttons stay hidden until the image has loaded, so they cannot scale an empty
        // view.
        zoomControls.setVisibility(View.GONE);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.plan_load_progress_bar);

        final PhotoDraweeView draweeView = (PhotoDraweeView) v.findViewById(R.id.plan_drawee_view);
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setUri(Uri.parse(plan.getLink()));
        // Passing the view's current controller lets Fresco reuse it instead of building a new one
        // from scratch.
        DraweeController controller = builder.setOldController(draweeView.getController()).setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // With no image info the progress bar stays visible and the zoom controls stay
                // hidden.
                if (imageInfo != null) {
                    progressBar.setVisibility(View.GONE);
                    zoomControls.setVisibility(View.VISIBLE);
                    // The photo view needs the decoded width and height to lay out and scale the
                    // image.
                    draweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        }).build();
        draweeView.setController(controller);

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap multiplies the scale by 1.1, so 1.0 becomes 1.1 and then 1.21.
                draweeView.setScale(draweeView.getScale() * 1.1f);
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dividing by the same factor undoes one zoom-in, so 1.21 goes back to 1.1, apart
                // from float rounding.
                draweeView.setScale(draweeView.getScale() / 1.1f);
            }
        });

        getActivity().setTitle(plan.getName());
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that other fragments added, so only this screen's actions show.
        menu.clear();
        inflater.inflate(R.menu.menu_web_common, menu);
        // This local lookup shadows the field and only decides which favourite item set to
        // inflate.
        Plan plan = db.findById(this.plan.getId());
        if (plan == null) {
            inflater.inflate(R.menu.menu_web_not_favor, menu);
        } else {
            inflater.inflate(R.menu.menu_web_added_favor, menu);
        }
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(((Plan) getArguments().getSerializable("plan")).getLink()));
        // The cast assumes menu_web_common defines menu_item_share with a support
        // ShareActionProvider.
        shareActionProvider.setShareIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.favor_button:
                // The plan is stored locally first, then the like is logged and sent in the
                // background, and the menu is rebuilt right away without waiting for the task.
                db.addToFavorites(plan);
                new AsyncTask<Plan, Void, Void>() {
                    @Override
                    protected Void doInBackground(Plan... params) {
                        // The fragment may be detached by the time the background work runs, so
                        // analytics are only logged while an activity is attached.
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Plan");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.getId()));
                            ((MainActivity) getActivity()).getFirebaseAnalytics().logEvent("like", bundle);
                        }
                        // Runs even when the fragment is detached, unlike the analytics above.
                        Plan.like(plan.getId());
                        return null;
                    }
                }.execute(plan);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.dislike:
                // The plan is removed only if it is stored, and only then is the menu rebuilt.
                Plan dbPlan = db.findById(plan.getId());
                if (dbPlan != null) {
                    db.removeFromFavorites(plan);
                    getActivity().invalidateOptionsMenu();
                }
                new AsyncTask<Plan, Void, Void>() {
                    @Override
                    protected Void doInBackground(Plan... params) {
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Plan");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(plan.getId()));
                            ((MainActivity) getActivity()).getFirebaseAnalytics().logEvent("dislike", bundle);
                            // This call sits inside the attachment check, so no dislike is sent
                            // once the fragment is detached.
                            Plan.dislike(plan);
                        }
                        return null;
                    }
                }.execute(plan);
                return true;
            case R.id.remove_favor_button:
                // Removes the plan locally only; nothing is logged or sent.
                db.removeFromFavorites(plan);
                getActivity().invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the database opened in onCreate.
        db.close();
    }

    /**
     * Keeps a FrameLayout tied to the AppBarLayout: whenever the app bar changes, the child gets a
     * bottom margin and a downward shift equal to the bar's height. With a 56 px bar, a
     * full-height child is shortened by 56 at the bottom and moved down 56, so it spans from the
     * bar's bottom edge to the parent's bottom.
     */
    public static class LayoutBehavior extends CoordinatorLayout.Behavior<FrameLayout> {
        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FrameLayout child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, FrameLayout child, View dependency) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            p.setMargins(0, 0, 0, dependency.getHeight());
            child.setLayoutParams(p);
            child.setTranslationY(dependency.getHeight());
            // Returning true tells the CoordinatorLayout that the child's position or size
            // changed.
            return true;
        }
    }
}
