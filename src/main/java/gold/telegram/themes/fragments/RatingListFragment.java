/*
 * Shows themes in a vertical RecyclerView ordered by a sort key, filled in three stages. The first
 * time the page becomes visible, setUserVisibleHint calls initiateList. That method shows all of
 * Globals.THEMES at once, then runs SortCategoryAsync on a copy with catID. The task's started
 * callback shows its interim list. Its completed callback starts SortListAsync with sortBy, and
 * that result is shown and may raise a one-time count snackbar. ratingList and totalShown are
 * static, so every instance of this class shares them.
 */
package gold.telegram.themes.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.adapters.SimpleImageAdapter;
import gold.telegram.themes.interfaces.AsyncSortCategoryDelegate;
import gold.telegram.themes.interfaces.AsyncSortListDelegate;
import gold.telegram.themes.interfaces.SearchDelegate;
import gold.telegram.themes.interfaces.ShowSnackBarDelegate;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.SortCategoryAsync;
import gold.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

public class RatingListFragment extends BaseFragment implements SearchDelegate, ShowSnackBarDelegate {
    public static final String TAG = "RatingListFragment";
    public static final int INDEX = 2;
    /**
     * Static and shared by every instance; holds the latest category or sorted result and stays
     * null until a sort callback first assigns it.
     */
    private static List<Theme> ratingList;

    /**
     * Per-instance guard so setUserVisibleHint starts loading at most once for this fragment.
     */
    private boolean _hasLoadedOnce = false;
    /**
     * Static across instances: once set, the count snackbar stays suppressed. onCreateView clears
     * it only when catID is not 0, so for catID 0 the count appears at most once while the class
     * stays loaded.
     */
    private static boolean totalShown;

    /**
     * Shows the full Globals.THEMES before any sorting so the list is not blank while the tasks
     * run. It also stores sortBy under menuSort, writing only when the stored value differs.
     */
    private void initialAdapterLoad() {
        hideProgressBar();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getInt("menuSort", 0) != sortBy) {
            preferences.edit().putInt("menuSort", sortBy).apply();
        }

        // viewType 4 uses the simple adapter and any other value uses ImageAdapter, matching the
        // adapter onCreateView created.
        if (viewType == 4) {
            simpleAdapter.refreshList(Globals.THEMES);
        } else {
            adapter.refreshList(Globals.THEMES);
        }

        if (Globals.THEMES.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Relies on onCreateView having set up the views and adapters; returns before showing the
     * progress bar when Globals.THEMES is null.
     */
    private void initiateList() {
        if (Globals.THEMES == null) return;
        showProgressBar();
        initialAdapterLoad();

        // Two-step pipeline: sortingStarted delivers an interim list that is shown without the
        // snackbar, and sortingCompleted delivers a list that a second task then sorts by sortBy.
        SortCategoryAsync categoryAsync = new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {

            @Override
            public void sortingStarted(List<Theme> catList) {
                ratingList = new ArrayList<>(catList);
                loadAdapter(false);
            }

            @Override
            public void sortingCompleted(List<Theme> catList) {
                SortListAsync sortListAsync = new SortListAsync(activity, new AsyncSortListDelegate() {
                    @Override
                    public void processCanceled() {
                        hideProgressBar();
                    }

                    @Override
                    public void sortingCompleted(List<Theme> sortedList) {
                        ratingList = new ArrayList<>(sortedList);
                        loadAdapter(true);
                    }
                });
                // Passes a copy so the sort task works on its own list rather than the one the
                // callback received.
                sortListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(catList),
                        sortBy);
            }

            @Override
            public void sortingCanceled() {
                hideProgressBar();
            }
        });
        // The task gets a copy of Globals.THEMES together with catID, so the global list itself is
        // not handed to the background task.
        categoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES),
                catID);
    }

    /**
     * Shared by both sort callbacks. Only the final sorted result passes true, so the count
     * snackbar waits for sorting to finish and only appears for a non-empty list.
     */
    private void loadAdapter(boolean loadTotalTask) {
        hideProgressBar();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getInt("menuSort", 0) != sortBy) {
            preferences.edit().putInt("menuSort", sortBy).apply();
        }

        if (viewType == 4) {
            simpleAdapter.refreshList(ratingList);
        } else {
            adapter.refreshList(ratingList);
        }

        if (ratingList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (loadTotalTask) {
                showTotalThemes();
            }
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // Runs after every refresh, including when the list is empty.
        checkQuery();
    }

    /**
     * Stores the index under "cat"; unlike the overload below, no "sortBy" entry is written.
     */
    public static RatingListFragment newInstance(int index, Bundle bundle) {
        RatingListFragment fragment = new RatingListFragment();
        if (bundle == null) bundle = new Bundle();

        bundle.putInt("cat", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as above, but also stores type under "sortBy".
     */
    public static RatingListFragment newInstance(int index, Bundle bundle, int type) {
        RatingListFragment fragment = new RatingListFragment();
        if (bundle == null) bundle = new Bundle();

        bundle.putInt("cat", index);
        bundle.putInt("sortBy", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the shared snackbar flag only for a non-zero category; catID 0 keeps whatever
        // state an earlier instance left.
        if (catID != 0)
            totalShown = false;

        // Forces sortBy to 4 before the simple adapter's list type is set and before initiateList
        // passes it to the sort task.
        sortBy = 4;
        rootView = inflater.inflate(R.layout.newlist_layout, container, false);
        loadingBar = rootView.findViewById(R.id.loadingBar);
        recyclerList = rootView.findViewById(R.id.recyclerList);
        setOnListScroll();

        emptyView = rootView.findViewById(R.id.empty_list_item);
        // Layout manager with predictive item animations turned off; see NpaLinearLayoutManager.
        NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerList.setLayoutManager(linearLayoutManager);
        if (showListDivider) {
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(recyclerList.getContext(), linearLayoutManager.getOrientation());
            recyclerList.addItemDecoration(dividerItemDecoration);
        }
        recyclerList.setHasFixedSize(true);
        if (viewType == 4) {
            // On first creation ratingList may still be null; the real list arrives later through
            // refreshList.
            simpleAdapter = new SimpleImageAdapter(activity, ratingList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
            simpleAdapter.setSearchDelegate(this);
        } else {
            adapter = new ImageAdapter(activity, ratingList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(adapter);
            adapter.setSearchDelegate(this);
        }

        // Runs on every global layout and treats the root height minus the visible frame bottom as
        // keyboard height. For example, height 2000 and bottom 1400 give 600, which exceeds 300
        // (15%), so the ad holder is hidden; bottom 1950 gives 50 and the holder is shown.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (activity == null) return;
                FrameLayout listAdBanner = activity.findViewById(R.id.ad_holder);
                if (listAdBanner == null) return;

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    // more than 15% of the screen is covered, most likely by the soft keyboard
                    listAdBanner.setVisibility(View.GONE);
                } else {
                    listAdBanner.setVisibility(View.VISIBLE);
                }
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Also requires isVisible(), so a hint arriving before the view is attached does not start
        // loading, and a later hint can still trigger it.
        if (this.isVisible() && isVisibleToUser) { // load the list the first time the Fragment becomes visible
            if (!this._hasLoadedOnce) {
                initiateList();
                // Set whether or not initiateList found Globals.THEMES, so later visibility
                // changes never reload this instance.
                this._hasLoadedOnce = true;
            }
        }
    }

    @Override
    public void showSnackBarMsg(String message) {
        // Sends adapter messages to whichever page the pager currently shows.
        if (delegate != null) {
            delegate.showSnackMsg(delegate.getPagerPosition(), message);
        }
    }

    @Override
    public void showTotalThemes() {
        // Shows the count only while the pager is on this page. For example, 1 theme yields the
        // title plus the xTheme string, and 5 yields the xThemes string formatted with 5.
        if (totalShown) return;
        if (ratingList == null) return;
        int total = ratingList.size();
        if (total > 0 && delegate.getPagerPosition() == INDEX) {
            // catID 0 uses the rating label; other categories use Utility.getCatTitle.
            String title = catID == 0 ? activity.getResources().getString(R.string.action_sort_by_rating) : Utility.getCatTitle(activity, catID);
            String msg = title + ": " + activity.getResources().getString(
                    (total == 1 ? R.string.xTheme : R.string.xThemes), total);
            delegate.showSnackMsg(INDEX, msg);
            totalShown = true;
        }
    }

    /**
     * Reporting no support for predictive item animations makes RecyclerView skip its predictive
     * pre-layout pass when adapter data changes.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {
        private NpaLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
