package gold.telegram.themes.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.adapters.SimpleImageAdapter;
import gold.telegram.themes.interfaces.AsyncDelegate;
import gold.telegram.themes.interfaces.SearchDelegate;

/**
 * Parent of the list pages. Reads the page arguments "cat", "sortBy" and "viewType", and the
 * compact list preference, and holds the views and adapters the pages share.
 */
public class BaseFragment extends Fragment implements SearchDelegate {
    protected Activity activity;
    protected AsyncDelegate delegate;
    protected int catID, sortBy, viewType;
    protected boolean showListDivider;
    protected View rootView, loadingBar, emptyView;
    protected RecyclerView recyclerList;
    protected ImageAdapter adapter;
    protected SimpleImageAdapter simpleAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        if (context instanceof AsyncDelegate) {
            delegate = (AsyncDelegate) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        catID = args.getInt("cat", 0);
        sortBy = args.getInt("sortBy", 0);
        viewType = args.getInt("viewType", 0);
        showListDivider = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("menuCompactView", false);
    }

    protected void showProgressBar() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressBar() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard once the user starts dragging the list.
     */
    protected void setOnListScroll() {
        recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Applies the host's current search text to this page's adapter. Nothing happens before a
     * search was typed.
     */
    public void checkQuery() {
        if (!(activity instanceof MainActivity)) return;
        String query = ((MainActivity) activity).getQuery();
        if (query == null) return;
        Filter filter = viewType == 4 ? simpleAdapter.getFilter() : adapter.getFilter();
        filter.filter(query);
    }

    /**
     * A tapped title or user becomes the host's search.
     */
    @Override
    public void searchComplete(String query) {
        if (activity instanceof SearchDelegate) {
            ((SearchDelegate) activity).searchComplete(query);
        }
    }
}
