/*
 * Lists the themes of one category ordered by downloads. Loading happens in two background steps:
 * SortCategoryAsync first picks out the category's themes from a copy of Globals.THEMES, then
 * SortListAsync sorts a copy of that result by SORT. The sorted list is kept in a static field
 * that all instances share, and loadAdapter passes it to whichever adapter viewType chose.
 * loadAdapter then switches between the list and the empty view, shows the theme count and applies
 * the search again. Each onCreateView builds fresh views and starts a new load.
 */
package gold.telegram.themes.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import gold.telegram.themes.interfaces.ShowSnackBarDelegate;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.SortCategoryAsync;
import gold.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the themes of category catID by total downloads (sort mode 1), loading every time its
 * view is created, like the recent list.
 */
public class PopularListFragment extends BaseFragment implements ShowSnackBarDelegate {
    public static final String TAG = "PopularListFragment";
    public static final int INDEX = 1;
    private static final int SORT = 1;
    /**
     * Static, so a new view starts its adapter with the list from the last load of any instance,
     * or with null before the first load.
     */
    private static List<Theme> popularList;
    /**
     * Static, like the list. Only onCreateView for a category other than 0 clears it, so the
     * all-themes count shows at most once until a view for another category is created.
     */
    private static boolean totalShown;
    /**
     * Per instance. It tells setUserVisibleHint whether there is a loaded list to count yet.
     */
    private boolean loaded;

    public static PopularListFragment newInstance(int index, Bundle bundle) {
        PopularListFragment fragment = new PopularListFragment();
        if (bundle == null) bundle = new Bundle();
        bundle.putInt("cat", index);
        bundle.putInt("sortBy", SORT);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Filters by category, then sorts a copy by downloads.
     */
    private void initiateList() {
        // With no themes loaded yet, nothing happens and no progress bar shows.
        if (Globals.THEMES == null) return;
        showProgressBar();
        SortCategoryAsync categoryAsync = new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {
            @Override
            public void sortingCompleted(List<Theme> catList) {
                new SortListAsync(activity, new AsyncSortListDelegate() {
                    @Override
                    public void sortingCompleted(List<Theme> sortedList) {
                        popularList = new ArrayList<>(sortedList);
                        loadAdapter();
                    }

                    @Override
                    public void processCanceled() {
                        hideProgressBar();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(catList), SORT);
            }

            @Override
            public void sortingCanceled() {
                hideProgressBar();
            }
        });
        // The task works on a copy of the global list taken at this moment.
        categoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES), catID);
    }

    private void loadAdapter() {
        hideProgressBar();
        // Set before the count is shown, so a later visibility hint can also show it.
        loaded = true;
        if (viewType == 4) {
            simpleAdapter.refreshList(popularList);
        } else {
            adapter.refreshList(popularList);
        }
        if (popularList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // The count is shown only for a non-empty list.
            showTotalThemes();
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        // refreshList replaces the adapter's contents, so the current search is applied again to
        // the new list.
        checkQuery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (catID != 0)
            totalShown = false;

        rootView = inflater.inflate(R.layout.newlist_layout, container, false);
        loadingBar = rootView.findViewById(R.id.loadingBar);
        recyclerList = rootView.findViewById(R.id.recyclerList);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.empty_list_item);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Predictive item animations are turned off for this list.
                return false;
            }
        };
        recyclerList.setLayoutManager(linearLayoutManager);
        // The compact setting adds dividers between rows and is also passed to the adapter.
        if (showListDivider) {
            recyclerList.addItemDecoration(new DividerItemDecoration(recyclerList.getContext(), RecyclerView.VERTICAL));
        }
        recyclerList.setHasFixedSize(true);
        if (viewType == 4) {
            // Type 4 uses SimpleImageAdapter, which also gets the sort mode; every other type uses
            // ImageAdapter.
            simpleAdapter = new SimpleImageAdapter(activity, popularList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            simpleAdapter.setSearchDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
        } else {
            adapter = new ImageAdapter(activity, popularList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            adapter.setSearchDelegate(this);
            recyclerList.setAdapter(adapter);
        }
        // A load starts every time the view is created, even when a list from an earlier load is
        // already held.
        initiateList();
        return rootView;
    }

    /**
     * The page loads while off screen: its count shows once it becomes the current page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only when the page becomes current after its list has loaded.
        if (isVisibleToUser && loaded) showTotalThemes();
    }

    @Override
    public void showSnackBarMsg(String message) {
        if (delegate != null) {
            // It passes the current pager position, so MainActivity's position check always lets
            // the message show.
            delegate.showSnackMsg(delegate.getPagerPosition(), message);
        }
    }

    /**
     * Shows "title: N themes" once the sorted list is in, only while this page is current.
     */
    @Override
    public void showTotalThemes() {
        // Skipped once the count has been shown, or before any list has loaded.
        if (totalShown || popularList == null) return;
        int total = popularList.size();
        // The count shows only while the popular tab (index 1) is current. For example, 1 theme
        // uses the xTheme string and 25 uses xThemes.
        if (total > 0 && delegate.getPagerPosition() == INDEX) {
            String title = catID == 0 ? activity.getString(R.string.Popular) : Utility.getCatTitle(activity, catID);
            delegate.showSnackMsg(INDEX, title + ": " + activity.getResources().getString(
                    (total == 1 ? R.string.xTheme : R.string.xThemes), total));
            // Set only after a message is actually shown, so a load that finished off screen can
            // still show the count later.
            totalShown = true;
        }
    }
}
