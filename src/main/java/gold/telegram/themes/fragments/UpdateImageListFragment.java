/*
 * Shows the themes for a fixed category in an ImageAdapter list, sorted once in the background
 * when the view is created. initiateList copies Globals.THEMES into the static updateList and runs
 * SortListAsync with key 0. loadAdapter then builds a fresh adapter and may show a count snackbar.
 * Because that snackbar requires the pager to be on INDEX, setMenuVisibility retries it when the
 * page becomes visible, and the static snackShown flag limits it to once.
 */
package gold.telegram.themes.fragments;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.interfaces.AsyncSortListDelegate;
import gold.telegram.themes.interfaces.SearchDelegate;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

// Only Image Type for Update
public class UpdateImageListFragment extends BaseFragment implements SearchDelegate {
    private static final String TAG = "UpdateImageListFragment";
    private static final int INDEX = 2;
    /**
     * Static and shared across instances; replaced by the sorted result.
     */
    private static List<Theme> updateList;
    /**
     * Static once-only flag for the count snackbar; nothing in this class clears it.
     */
    private static boolean snackShown;

    private void initiateList() {
        if (Globals.THEMES == null) return;
        showProgressBar();

        // The sort task receives this copy directly, and the sorted result then replaces it.
        updateList = new ArrayList<>(Globals.THEMES);

        SortListAsync sortListAsync = new SortListAsync(activity, new AsyncSortListDelegate() {

            @Override
            public void sortingCompleted(List<Theme> sortedList) {
                updateList = new ArrayList<>(sortedList);
                loadAdapter(true);
            }

            @Override
            public void processCanceled() {
                hideProgressBar();
            }
        });
        // Sort key 0 is fixed; no category task runs, so the list is Globals.THEMES sorted, not
        // filtered here.
        sortListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateList, 0);
    }

    /**
     * Creates a new ImageAdapter on each call rather than refreshing one, then attaches the search
     * delegate and runs checkQuery on the new list.
     */
    private void loadAdapter(boolean loadTotalTask) {
        hideProgressBar();
        adapter = new ImageAdapter(activity, updateList);
        recyclerList.setAdapter(adapter);

        if (updateList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (loadTotalTask) {
                showSnackToast();
            }
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.setSearchDelegate(this);
        checkQuery();
    }

    /**
     * Always stores category 51 under "cat"; the overload below keeps a caller's bundle but
     * overwrites that key.
     */
    public static UpdateImageListFragment newInstance() {
        UpdateImageListFragment fragment = new UpdateImageListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cat", 51);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static UpdateImageListFragment newInstance(Bundle bundle) {
        UpdateImageListFragment fragment = new UpdateImageListFragment();
        if (bundle == null) bundle = new Bundle();

        bundle.putInt("cat", 51);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns early until sorting has assigned updateList. With 1 update, the xTheme string is
     * used; with 3, the xThemes string is formatted with 3.
     */
    private void showSnackToast() {
        if (updateList == null) return;

        int updates = updateList.size();
        // All three conditions must hold, so a result that arrives while another page is shown
        // waits for setMenuVisibility.
        if (updates > 0 && delegate.getPagerPosition() == INDEX && !snackShown) {
            String msg = Utility.getCatTitle(activity, catID) + ": " + activity.getResources().getString(
                    (updates == 1 ? R.string.xTheme : R.string.xThemes), updates);
            delegate.showSnackMsg(INDEX, msg);
            snackShown = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.newlist_layout, container, false);
        loadingBar = rootView.findViewById(R.id.loadingBar);
        recyclerList = rootView.findViewById(R.id.recyclerList);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.empty_list_item);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerList.setLayoutManager(linearLayoutManager);
        recyclerList.setItemAnimator(new DefaultItemAnimator());
        recyclerList.setHasFixedSize(true);

        initiateList();

        // Hides the ad holder when root height minus the visible frame bottom exceeds 15% of the
        // height, for example 2000 and 1600 giving 400, which exceeds 300.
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
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible && !snackShown) {
            showSnackToast();
        }
    }
}
