/*
 * Shows recently ordered themes in a vertical RecyclerView and starts loading as soon as its view
 * is created. initiateList first shows all of Globals.THEMES. SortCategoryAsync then reports an
 * interim list and a final list with catID, and the final list goes to SortListAsync with sort key
 * 0. The sorted result replaces the list and may show a one-time count snackbar. recentList and
 * totalShown are static and shared across instances, and a layout listener hides the activity's ad
 * holder while the keyboard covers the screen.
 */
package gold.telegram.themes.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RecentListFragment extends BaseFragment implements SearchDelegate, ShowSnackBarDelegate {
    public static final String TAG = "RecentListFragment";
    public static final int INDEX = 0;
    /**
     * Static and shared by all instances; null until the first sort callback assigns it.
     */
    private static List<Theme> recentList;

    /**
     * Static once-only flag for the count snackbar; onCreateView clears it only for a non-zero
     * catID.
     */
    private static boolean totalShown;

    /**
     * Fills the adapter with the unsorted global list so something is visible while sorting runs;
     * the list or empty view is shown depending on the size.
     */
    private void initialAdapterLoad() {
        hideProgressBar();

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
     * Needs the views and adapters from onCreateView, which calls it right after creating them;
     * does nothing when Globals.THEMES is null.
     */
    private void initiateList() {
        if (Globals.THEMES == null) return;
        showProgressBar();
        initialAdapterLoad();

        // sortingStarted shows the interim list without the snackbar, and sortingCompleted starts
        // the second sort on that list.
        SortCategoryAsync categoryAsync = new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {
            @Override
            public void sortingStarted(List<Theme> catList) {
                recentList = new ArrayList<>(catList);
                loadAdapter(false);
            }

            @Override
            public void sortingCompleted(List<Theme> catList) {
                SortListAsync sortListAsync = new SortListAsync(activity, new AsyncSortListDelegate() {

                    @Override
                    public void sortingCompleted(List<Theme> sortedList) {
                        recentList = new ArrayList<>(sortedList);
                        loadAdapter(true);
                    }

                    @Override
                    public void processCanceled() {
                        hideProgressBar();
                    }
                });
                // Uses a fixed sort key of 0 here rather than sortBy, and passes a copy of catList
                // to the task.
                sortListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(catList), 0);
            }

            @Override
            public void sortingCanceled() {
                hideProgressBar();
            }
        });
        // Hands the task a copy of Globals.THEMES plus catID, not the global list itself.
        categoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES), catID);
    }

    /**
     * Only the final sorted result passes true, so the snackbar can appear only after sorting and
     * only for a non-empty list; checkQuery runs after every refresh.
     */
    private void loadAdapter(boolean loadTotalTask) {
        hideProgressBar();

        if (viewType == 4) {
            simpleAdapter.refreshList(recentList);
        } else {
            adapter.refreshList(recentList);
        }

        if (recentList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (loadTotalTask) {
                showTotalThemes();
            }
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        checkQuery();
    }

    /**
     * Always writes "sortBy" as -2 and "viewType" as 0 along with the category index.
     */
    public static RecentListFragment newInstance(int index, Bundle bundle) {
        RecentListFragment fragment = new RecentListFragment();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("cat", index);
        bundle.putInt("sortBy", -2);
        bundle.putInt("viewType", 0);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as above, but the caller chooses viewType; 4 selects the simple adapter in
     * onCreateView.
     */
    public static RecentListFragment newInstance(int index, Bundle bundle, int viewType) {
        RecentListFragment fragment = new RecentListFragment();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("cat", index);
        bundle.putInt("sortBy", -2);
        bundle.putInt("viewType", viewType);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the shared snackbar flag only for a non-zero category.
        if (catID != 0)
            totalShown = false;

        rootView = inflater.inflate(R.layout.newlist_layout, container, false);
        loadingBar = rootView.findViewById(R.id.loadingBar);
        recyclerList = rootView.findViewById(R.id.recyclerList);
        setOnListScroll();

        emptyView = rootView.findViewById(R.id.empty_list_item);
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
            // recentList may still be null on first creation; refreshList supplies the data later.
            simpleAdapter = new SimpleImageAdapter(activity, recentList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
            simpleAdapter.setSearchDelegate(this);
        } else {
            adapter = new ImageAdapter(activity, recentList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(adapter);
            adapter.setSearchDelegate(this);
        }

        // Loads immediately instead of waiting for visibility; it must come after both adapters
        // and views are assigned.
        initiateList();

        // Hides the ad holder when root height minus the visible frame bottom exceeds 15% of the
        // height. For example, 2000 and 1500 give 500, which exceeds 300, so the holder is hidden.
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
    public void showSnackBarMsg(String message) {
        if (delegate != null) {
            delegate.showSnackMsg(delegate.getPagerPosition(), message);
        }
    }

    @Override
    public void showTotalThemes() {
        // The static flag makes the count appear once across instances until a non-zero catID view
        // clears it.
        if (totalShown) return;
        if (recentList == null) return;
        int total = recentList.size();
        if (total > 0 && delegate.getPagerPosition() == INDEX) {
            // catID 0 uses the Recent label; other categories use Utility.getCatTitle.
            String title = catID == 0 ? activity.getResources().getString(R.string.Recent) : Utility.getCatTitle(activity, catID);
            String msg = title + ": " + activity.getResources().getString(
                    (total == 1 ? R.string.xTheme : R.string.xThemes), total);
            delegate.showSnackMsg(INDEX, msg);
            totalShown = true;
        }
    }

    /**
     * Turns off predictive item animations, so RecyclerView skips the predictive pre-layout pass.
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
