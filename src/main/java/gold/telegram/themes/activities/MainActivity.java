/*
 * Hosts the theme list pages in a tabbed ViewPager, with a drawer that picks the category, a
 * search box and a menu of view options. A category chosen in the drawer goes to the pager
 * adapter, and the new current page is then told that it is shown. Typed search text is stored in
 * query, and each page reads it through getQuery when checkQuery runs. The pages call back through
 * the AsyncDelegate methods to learn the pager position, change it, rebuild the pages or show a
 * snackbar. A local broadcast of a received notification restarts the app through SplashActivity.
 */
package gold.telegram.themes.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.talnonor.telegold.GoldHelper;

import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.Utility;
import gold.telegram.themes.adapters.MainPagerAdapter;
import gold.telegram.themes.firebase.MyFirebaseMessagingService;
import gold.telegram.themes.fragments.BaseFragment;
import gold.telegram.themes.interfaces.AsyncDelegate;
import gold.telegram.themes.interfaces.SearchDelegate;

/**
 * The main screen: the recent, popular and rating pages of the chosen category, the category
 * drawer, the search box and the view menu.
 */
public class MainActivity extends AppCompatActivity implements AsyncDelegate, SearchDelegate,
        NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Preference key for the compact list setting. BaseFragment reads the same "menuCompactView"
     * key in its onCreate, so pages see a change only once they are built again.
     */
    private static final String COMPACT_VIEW = "menuCompactView";
    /**
     * Drawer items in category order: the item at index n shows category n (0 is all themes).
     */
    private static final int[] CATEGORY_ITEMS = {R.id.menu_all, R.id.menu_abstract, R.id.menu_animals,
            R.id.menu_anime, R.id.menu_cartoons, R.id.menu_games, R.id.menu_love, R.id.menu_movies,
            R.id.menu_music, R.id.menu_nature, R.id.menu_people, R.id.menu_sport, R.id.menu_tech,
            R.id.menu_others, R.id.menu_halloween, R.id.menu_sexy, R.id.menu_dark, R.id.menu_world,
            R.id.menu_fashion, R.id.menu_terror, R.id.menu_winter, R.id.menu_kids, R.id.menu_motor,
            R.id.menu_summer, R.id.menu_christmas};

    private DrawerLayout drawer;
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private View coordinatorLayout;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Stays null until the search text first changes, and BaseFragment.checkQuery does nothing
     * while it is null.
     */
    private String query;

    /**
     * New themes arrived while the app is open: reload them through the splash screen.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(MainActivity.this, SplashActivity.class));
            // Finishing this screen means that only the screen that SplashActivity goes on to
            // start is left.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Colours come from UITheme, which App loads at startup.
        toolbar.setBackgroundColor(UITheme.getPrimary());
        // Category 0 (all themes) is the first one shown.
        setTitle(Utility.getCatTitle(this, 0));

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        coordinatorLayout = findViewById(R.id.myCoordinatorLayout);
        pager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this, null);
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(UITheme.getPrimary());
        tabLayout.setSelectedTabIndicatorColor(UITheme.getAccent());
        tabLayout.setupWithViewPager(pager);
        // Swiping or tapping a tab gives the newly current page its visibility hint and the
        // search.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageShown();
            }
        });

        // Registered here and removed in onDestroy, so new themes trigger a reload even while this
        // screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(MyFirebaseMessagingService.NOTIFICATION_RECEIVED));

        GoldHelper.init(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    private BaseFragment getCurrentPage() {
        // Asks the adapter for the page at the current position. Anything that is not a
        // BaseFragment is treated as having no page.
        Object page = pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        return page instanceof BaseFragment ? (BaseFragment) page : null;
    }

    /**
     * Tells the current page, now in place, that it is shown and gives it the search. The pager
     * tells a page it creates as the current one before adding it, and the rating page loads only
     * on that hint.
     */
    private void currentPageShown() {
        BaseFragment page = getCurrentPage();
        if (page != null) {
            // The popular page uses this hint to show its theme count once it is in front.
            page.setUserVisibleHint(true);
            page.checkQuery();
        }
    }

    /**
     * The search text, or null when nothing was searched yet.
     */
    public String getQuery() {
        return query;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The checkbox shows the saved setting, because a checkable menu item does not store its
        // own state.
        menu.findItem(R.id.menuCompactView).setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(COMPACT_VIEW, false));
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Filtering already happened as each character was typed, so submitting only drops
                // focus from the box.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Stored before checkQuery reads it through getQuery. Clearing the box gives an
                // empty string, which is not null, so the empty filter is applied and the full
                // list shows again.
                query = text;
                BaseFragment page = getCurrentPage();
                if (page != null) page.checkQuery();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuViewTypical) {
            // Type 0 builds pages with ImageAdapter. Type 4 (next branch) is the viewType for
            // which pages use SimpleImageAdapter.
            pagerAdapter.changeType(0);
            return true;
        } else if (id == R.id.menuViewSimple) {
            pagerAdapter.changeType(4);
            return true;
        } else if (id == R.id.menuCompactView) {
            // Options menu items do not toggle themselves, so the new state is the opposite of the
            // current one.
            boolean compact = !item.isChecked();
            item.setChecked(compact);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(COMPACT_VIEW, compact).apply();
            // Rebuilding the pages makes them read the new setting in onCreate.
            forceSorting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Favourites and downloads map to categories 52 and 53. Every other item starts at -1 and
        // is looked up in CATEGORY_ITEMS.
        int category = id == R.id.menu_favs ? 52 : id == R.id.menu_downloaded ? 53 : -1;
        // The loop stops once a match sets the category. For example, menu_anime is at index 3, so
        // it shows category 3. An id that is not in the array leaves -1, so nothing changes except
        // that the drawer closes.
        for (int i = 0; i < CATEGORY_ITEMS.length && category < 0; i++) {
            if (CATEGORY_ITEMS[i] == id) category = i;
        }
        if (category >= 0) {
            pagerAdapter.updateCategory(category);
            // Called after updateCategory, so the current page of the new category gets the
            // visibility hint and the search.
            currentPageShown();
            setTitle(Utility.getCatTitle(this, category));
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void searchComplete(String text) {
        // The search item exists only after onCreateOptionsMenu, so an earlier call is ignored.
        if (searchItem == null) return;
        searchItem.expandActionView();
        // Passing false does not submit the query; only onQueryTextChange runs, and it stores the
        // text and filters the current page.
        searchView.setQuery(text, false);
    }

    @Override
    public int getPagerPosition() {
        return pager.getCurrentItem();
    }

    @Override
    public void changePagerPosition(int pos) {
        pager.setCurrentItem(pos);
    }

    /**
     * Rebuilds the pages, so they load and sort again with the current settings.
     */
    @Override
    public void forceSorting() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows msg only when pos is the current page.
     */
    @Override
    public void showSnackMsg(int pos, String msg) {
        // Pages pass their own index, so a message from a page that is off screen is dropped.
        if (pos == pager.getCurrentItem()) {
            showSnackMsg(pos, msg, null, false, false);
        }
    }

    /**
     * As DetailsActivity.showSnackMsg: fileName is the theme file name for the share action, and the
     * action opens the Telegram client (open) or shares the file (share).
     */
    @Override
    public void showSnackMsg(int pos, String msg, final String fileName, final boolean open, final boolean share) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        sbView.setBackgroundColor(UITheme.getPrimary());
        if (open || share) {
            snackbar.setAction(open ? R.string.open_plus : R.string.menu_item_share_file, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (open) {
                        // With no launch intent for the package, the store page for it opens
                        // instead.
                        Intent goTelegram = getPackageManager().getLaunchIntentForPackage("org.telegram.gold");
                        if (goTelegram == null) {
                            goTelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telegram.gold"));
                        }
                        startActivity(goTelegram);
                    } else {
                        Utility.shareFile(MainActivity.this, fileName, true);
                    }
                }
            });
        }
        snackbar.show();
    }
}
