/*
 * Drives MainActivity under Robolectric through its three tabbed pages, drawer categories, view
 * modes, search and favourite toggles, with the stub themes server behind it. Each test starts the
 * app with startApp and then polls with waitFor until a list or a snackbar reaches the expected
 * state, because loading and sorting finish later than the call that started them. Pages are
 * looked up in the fragment manager, and their titles are read from the RecyclerView adapter.
 * Snackbar texts are read by walking the window's view tree. The private helpers keep no state of
 * their own, and the tests share only the three constant title orders.
 */
package gold.telegram.themes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import gold.telegram.themes.App;
import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.adapters.SimpleImageAdapter;
import gold.telegram.themes.fragments.PopularListFragment;
import gold.telegram.themes.fragments.RatingListFragment;
import gold.telegram.themes.interfaces.AsyncSortListDelegate;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.SortListAsync;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.ThemesServer;

/**
 * The main screen's jobs, run on MainActivity as SplashActivity opens it against the stub server.
 */
public class MainScreenTest extends AppTestCase {
    /**
     * The five stub themes in the order the first page shows them; the two lists below hold the
     * same five titles ordered by downloads and by rating.
     */
    private static final List<String> BY_DATE = List.of("carol.Candy", "alice.Sunset", "bob.Night", "alice.Ocean", "bob.Forest");
    /**
     * Order expected on the Popular page, index 1.
     */
    private static final List<String> BY_DOWNLOADS = List.of("bob.Night", "alice.Ocean", "bob.Forest", "alice.Sunset", "carol.Candy");
    /**
     * Order expected on the Rating page, index 2.
     */
    private static final List<String> BY_RATING = List.of("alice.Sunset", "carol.Candy", "bob.Forest", "alice.Ocean", "bob.Night");

    /**
     * The pages keep their last lists in statics, which AppTestCase does not reset.
     */
    @Test
    public void tabsListNewestMostDownloadedAndTopRatedWithTheCurrentPagesSnackbarOnly() {
        MainActivity main = startApp();
        waitFor(() -> titles(main).equals(BY_DATE));
        waitForSnackbar(main, "Recent: 5 themes");
        // Popular loads beside Recent, sorted by downloads, and stays silent until it is current.
        PopularListFragment popular = pageOf(main, PopularListFragment.class);
        waitFor(() -> listed(popular).equals(BY_DOWNLOADS));
        // Sent with Popular's index while Recent is the current page, so neither this text nor
        // Popular's own count may appear during the 2000 ms checked next.
        main.showSnackMsg(PopularListFragment.INDEX, "not current");
        // snackbarsFor samples every 50 ms of looper time, so a snackbar shown and dismissed
        // inside the window is still caught.
        for (String text : snackbarsFor(main, 2000)) assertFalse(text, text.startsWith("Popular") || text.equals("not current"));

        tab(main, 1);
        waitFor(() -> page(main) == popular);
        // now current, it shows its count
        waitForSnackbar(main, "Popular: 5 themes");
        // Rating exists now beside Popular, but loads only once shown.
        RatingListFragment rating = pageOf(main, RatingListFragment.class);
        // Runs 300 ms of looper time, giving any load that started unasked a chance to finish
        // before Rating's list is checked for emptiness.
        idle(300);
        // listed gives an empty list when the adapter holds no list yet.
        assertEquals(List.of(), listed(rating));
        tab(main, 2);
        waitFor(() -> titles(main).equals(BY_RATING));
        waitForSnackbar(main, "Rating: 5 themes");
    }

    @Test
    public void versionSortPutsThemesWithoutAVersionBelowAnyVersion() {
        // Collects titles across both runs, so the expected list is the three titles for code 3
        // followed by the three for code 31.
        List<String> sorted = new ArrayList<>();
        for (int code : new int[]{3, 31}) {
            // a.A has a null version, b.B has "1.0", and c.C has an empty version; the list is
            // rebuilt for each run.
            List<Theme> themes = new ArrayList<>(List.of(new Theme("a.A", null, null, null, null, null, null, null),
                    new Theme("b.B", null, "1.0", null, null, null, null, null), new Theme("c.C", null, "", null, null, null, null, null)));
            new SortListAsync(RuntimeEnvironment.getApplication(), new AsyncSortListDelegate() {
                public void sortingCompleted(List<Theme> list) {
                    for (Theme theme : list) sorted.add(theme.title);
                }

                public void processCanceled() {
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, themes, code);
            // The count grows to 3 after the first run and to 6 after the second, so the second
            // sort starts only once the first has delivered.
            waitFor(() -> sorted.size() == (code == 3 ? 3 : 6));
        }
        // Code 3 puts b.B first and code 31 puts it last; in both runs a.A stays ahead of c.C.
        assertEquals(List.of("b.B", "a.A", "c.C", "a.A", "c.C", "b.B"), sorted);
    }

    @Test
    public void drawerCategoriesRefilterAllThreePagesAndTitleTheToolbar() {
        MainActivity main = startApp();
        tab(main, 2);
        waitFor(() -> titles(main).equals(BY_RATING));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the drawer's selection handler as a tap would.
        drawer.performIdentifierAction(R.id.menu_nature, 0);
        assertEquals("Nature", main.getSupportActionBar().getTitle().toString());
        // Nature keeps three themes; they appear here in rating order, then on Popular in download
        // order and on Recent in date order, each matching the full lists with the other two
        // themes removed.
        waitFor(() -> titles(main).equals(List.of("alice.Sunset", "bob.Forest", "alice.Ocean")));
        tab(main, 1);
        waitFor(() -> titles(main).equals(List.of("alice.Ocean", "bob.Forest", "alice.Sunset")));
        tab(main, 0);
        waitFor(() -> titles(main).equals(List.of("alice.Sunset", "alice.Ocean", "bob.Forest")));

        // Each drawer item in turn: all (0), the categories 1-24, favourites (52), downloaded (53).
        for (int i = 0; i < drawer.size(); i++) {
            drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
            // Items 0 to 24 give a cat argument equal to their index, and later items give i + 27:
            // item 25 gives 52 and item 26 gives 53.
            assertEquals(i < 25 ? i : i + 27, page(main).getArguments().getInt("cat"));
            // Item 0 titles the toolbar "Themes" instead of its own menu title.
            assertEquals(i == 0 ? "Themes" : drawer.getItem(i).getTitle().toString(), main.getSupportActionBar().getTitle().toString());
        }
        // Nothing was downloaded: the empty view shows.
        waitFor(() -> titles(main).isEmpty() && emptyShown(page(main)));
        drawer.performIdentifierAction(R.id.menu_animals, 0);
        waitFor(() -> titles(main).isEmpty() && emptyShown(page(main)));
        drawer.performIdentifierAction(R.id.menu_all, 0);
        // Going back to all must both fill the list and hide the empty view again.
        waitFor(() -> titles(main).equals(BY_DATE) && !emptyShown(page(main)));
    }

    @Test
    public void viewMenuSwitchesSimpleRowsAndCardsAndTheCompactListIsRemembered() {
        MainActivity main = startApp();
        Menu menu = menu(main);
        // The simple view swaps in a SimpleImageAdapter, so the wait checks the adapter type as
        // well as the titles.
        menu.performIdentifierAction(R.id.menuViewSimple, 0);
        waitFor(() -> list(main).getAdapter() instanceof SimpleImageAdapter && titles(main).equals(BY_DATE));
        View simple = row(main, "carol.Candy");
        // A simple row shows the title split at the dot: the user in one field and the theme in
        // the other.
        assertEquals("carol", text(simple, R.id.user_title));
        assertEquals("Candy", text(simple, R.id.theme_title));
        // bob.Night has no contacts thumbnail: once its load has failed, a tap tells the details screen
        View night = row(main, "bob.Night");
        // The tap is repeated on every poll, because nextStarted's default of true keeps the wait
        // going until a started intent carries CONTACTS as false.
        waitFor(() -> {
            night.findViewById(R.id.image).performClick();
            return !nextStarted().getBooleanExtra("gold.telegram.themes.CONTACTS", true);
        });
        menu.performIdentifierAction(R.id.menuViewTypical, 0);
        waitFor(() -> list(main).getAdapter() instanceof ImageAdapter && titles(main).equals(BY_DATE));
        // The typical card shows the whole title in one field.
        assertEquals("carol.Candy", text(row(main, "carol.Candy"), R.id.title));

        assertFalse(menu.findItem(R.id.menuCompactView).isChecked());
        // Compact mode adds one item decoration and squares the cards off to a zero corner radius.
        assertEquals(0, list(main).getItemDecorationCount());
        menu.performIdentifierAction(R.id.menuCompactView, 0);
        assertTrue(menu.findItem(R.id.menuCompactView).isChecked());
        waitFor(() -> list(main).getItemDecorationCount() == 1 && titles(main).equals(BY_DATE));
        assertEquals(0f, ((CardView) row(main, "carol.Candy").findViewById(R.id.card_view)).getRadius(), 0f);

        // The next start of the app keeps the compact list; switching it off again is kept too.
        MainActivity again = startApp();
        Menu againMenu = menu(again);
        assertTrue(againMenu.findItem(R.id.menuCompactView).isChecked());
        assertEquals(1, list(again).getItemDecorationCount());
        againMenu.performIdentifierAction(R.id.menuCompactView, 0);
        assertFalse(againMenu.findItem(R.id.menuCompactView).isChecked());
        waitFor(() -> list(again).getItemDecorationCount() == 0 && titles(again).equals(BY_DATE));
        // The default of true makes this fail if the key was never written.
        assertFalse(prefs().getBoolean("menuCompactView", true));
    }

    @Test
    public void searchBoxFiltersByTitleAndATappedTitleOrUserBecomesTheSearch() {
        MainActivity main = startApp();
        waitFor(() -> titles(main).equals(BY_DATE));
        MenuItem item = menu(main).findItem(R.id.action_search);
        SearchView search = (SearchView) item.getActionView();
        // The action view is expanded before a query is set; setQuery with submit false filters as
        // the text changes.
        item.expandActionView();
        search.setQuery("sun", false);
        waitFor(() -> titles(main).equals(List.of("alice.Sunset")));
        search.setQuery("", false);
        waitFor(() -> titles(main).equals(BY_DATE));

        // A card's title searches for its user.
        row(main, "bob.Night").findViewById(R.id.title).performClick();
        assertEquals("bob", search.getQuery().toString());
        // bob's two themes, in date order.
        waitFor(() -> titles(main).equals(List.of("bob.Night", "bob.Forest")));
        // Collapsing the search brings back the full list.
        item.collapseActionView();
        waitFor(() -> titles(main).equals(BY_DATE));

        // Under a search the page hands over a new list, as when its sort ends: rows bound before
        // the filter runs again show their own titles. A title with two dots searches its user.
        item.expandActionView();
        search.setQuery("sun", false);
        waitFor(() -> titles(main).equals(List.of("alice.Sunset")));
        // The five listed themes plus a sixth whose title has two dots.
        List<Theme> themes = new ArrayList<>(Globals.THEMES);
        themes.add(new Theme("alice.Sunset.v2", "1795000000", "1.1", "0", "9", "1", "0", "4:1"));
        ((ImageAdapter) list(main).getAdapter()).refreshList(themes);
        assertEquals("bob.Night", text(row(main, "bob.Night"), R.id.title));
        row(main, "alice.Sunset.v2").findViewById(R.id.title).performClick();
        // For a title with two dots the search takes only the part before the first dot.
        assertEquals("alice", search.getQuery().toString());

        // A simple row's user line searches for that user. The view is chosen on a new start,
        // before any search: in Robolectric a page rebuilt under a search filters off the main thread.
        MainActivity simple = startApp();
        menu(simple).performIdentifierAction(R.id.menuViewSimple, 0);
        waitFor(() -> list(simple).getAdapter() instanceof SimpleImageAdapter && titles(simple).equals(BY_DATE));
        row(simple, "alice.Sunset").findViewById(R.id.user_title).performClick();
        assertEquals("alice", ((SearchView) menu(simple).findItem(R.id.action_search).getActionView()).getQuery().toString());
        // Tapping a simple row's user line filters to that user's two themes.
        waitFor(() -> titles(simple).equals(List.of("alice.Sunset", "alice.Ocean")));
        ((SimpleImageAdapter) list(simple).getAdapter()).refreshList(new ArrayList<>(Globals.THEMES));
        assertEquals("bob", text(row(simple, "bob.Night"), R.id.user_title));
    }

    @Test
    public void searchMatchingNothingEmptiesTheListAndFollowsToTheNextPage() {
        MainActivity main = startApp();
        waitFor(() -> titles(main).equals(BY_DATE));
        MenuItem item = menu(main).findItem(R.id.action_search);
        SearchView search = (SearchView) item.getActionView();
        item.expandActionView();
        // Submitted with true, and no theme matches.
        search.setQuery("zzz", true);
        waitFor(() -> titles(main).isEmpty());
        tab(main, 1);
        // The same search filters the Popular page when it becomes current, so it is empty too.
        waitFor(() -> page(main) instanceof PopularListFragment && titles(main).isEmpty());
        search.setQuery("", false);
        // Clearing the query brings back Popular's download order.
        waitFor(() -> titles(main).equals(BY_DOWNLOADS));
    }

    @Test
    public void starTogglesAFavouriteAndTheFavouritesCategoryListsExactlyThem() {
        MainActivity main = startApp();
        waitFor(() -> titles(main).equals(BY_DATE));
        int accent = UITheme.getAccent();
        // A star tap writes to tbl_favs, shows a snackbar and tints the star with the accent
        // colour in SRC_IN mode.
        star(main, "carol.Candy").performClick();
        assertEquals(List.of("carol.Candy"), favs());
        waitForSnackbar(main, "carol.Candy added to favorites");
        assertEquals(filter(accent, PorterDuff.Mode.SRC_IN), star(main, "carol.Candy").getColorFilter());
        star(main, "alice.Sunset").performClick();
        star(main, "carol.Candy").performClick();
        // Removing carol.Candy leaves alice.Sunset as the only favourite; favs reads rows by id,
        // which gives insertion order.
        assertEquals(List.of("alice.Sunset"), favs());
        waitForSnackbar(main, "carol.Candy removed from favorites");
        // An unstarred star goes back to the fixed grey 0xffbcbcbc.
        assertEquals(filter(0xffbcbcbc, PorterDuff.Mode.SRC_IN), star(main, "carol.Candy").getColorFilter());
        // After this tap the favourites are alice.Sunset and bob.Forest, which the favourites
        // category should list in date order.
        star(main, "bob.Forest").performClick();

        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_favs, 0);
        assertEquals("Favorites", main.getSupportActionBar().getTitle().toString());
        waitFor(() -> titles(main).equals(List.of("alice.Sunset", "bob.Forest")));
    }

    @Test
    public void heartTogglesAFavouriteAndSendsTheLike() throws Exception {
        MainActivity main = startApp();
        // The device id that the like's JSON body, referer and Firestore path are expected to
        // carry.
        String device = "device-1";
        menu(main).performIdentifierAction(R.id.menuViewSimple, 0);
        waitFor(() -> list(main).getAdapter() instanceof SimpleImageAdapter && titles(main).equals(BY_DATE));
        ImageView heart = row(main, "alice.Sunset").findViewById(R.id.ivLike);
        heart.performClick();
        assertEquals(List.of("alice.Sunset"), favs());
        // The simple view's heart is tinted with MULTIPLY, not the SRC_IN used by the card's star.
        assertEquals(filter(UITheme.getAccent(), PorterDuff.Mode.MULTIPLY), heart.getColorFilter());
        waitForSnackbar(main, "alice.Sunset added to favorites");
        // Each heart tap posts one like to the stub server.
        waitFor(() -> ThemesServer.posts().size() == 1);
        ThemesServer.Post post = ThemesServer.posts().get(0);
        assertEquals("/plus/telegram/", post.path());
        JSONObject like = new JSONObject(post.fields().get("json"));
        // The body's json field holds T, the title plus ".likes"; ID, the device; and L, true for
        // a like.
        assertEquals("alice.Sunset.likes", like.getString("T"));
        assertEquals(device, like.getString("ID"));
        assertTrue(like.getBoolean("L"));
        // The referer is the title and the device joined by a colon.
        assertEquals("alice.Sunset:" + device, post.referer());
        // The like is also stored in Firestore under themes/alice.Sunset/likes/<device>.
        assertEquals(true, firestore("themes", "alice.Sunset", "likes", device).get("like"));

        heart.performClick();
        assertEquals(List.of(), favs());
        assertEquals(filter(0xffbcbcbc, PorterDuff.Mode.MULTIPLY), heart.getColorFilter());
        waitForSnackbar(main, "alice.Sunset removed from favorites");
        waitFor(() -> ThemesServer.posts().size() == 2);
        // Un-liking posts L as false and removes the Firestore document.
        assertFalse(new JSONObject(ThemesServer.posts().get(1).fields().get("json")).getBoolean("L"));
        assertNull(firestore("themes", "alice.Sunset", "likes", device));
    }

    // ---- helpers ----

    private static void waitForSnackbar(MainActivity main, String text) {
        waitFor(() -> snackbars(main).contains(text));
    }

    /**
     * The snackbar texts seen while the app runs on for ms.
     */
    private static Set<String> snackbarsFor(MainActivity main, long ms) {
        Set<String> seen = new HashSet<>();
        // For ms of 2000 this takes 40 samples, each after 50 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            idle(50);
            seen.addAll(snackbars(main));
        }
        return seen;
    }

    /**
     * Clicks the tab's own view so the change goes through TabLayout's listeners, as a user's tap
     * would.
     */
    private static void tab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(index).view.performClick();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The options menu the toolbar shows.
     */
    private static Menu menu(MainActivity main) {
        // Reads the menu from the Toolbar, where menu items, checks and action views are looked
        // up.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * assertEquals on colour filters works because PorterDuffColorFilter compares equal by colour
     * and mode.
     */
    private static PorterDuffColorFilter filter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    /**
     * The titles in tbl_favs.
     */
    private static List<String> favs() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = App.databaseHandler.getReadableDatabase().rawQuery("SELECT title_id FROM tbl_favs ORDER BY id", null)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    private static <T extends Fragment> T pageOf(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose view exists counts, so a page that has not been created yet
            // fails with an AssertionError.
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> listed(Fragment page) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) page.getView().findViewById(R.id.recyclerList)).getAdapter();
        // The adapter is either ImageAdapter or SimpleImageAdapter; any other type would throw a
        // ClassCastException.
        List<Theme> themes = adapter instanceof ImageAdapter ? ((ImageAdapter) adapter).getList() : ((SimpleImageAdapter) adapter).getList();
        List<String> titles = new ArrayList<>();
        if (themes != null) for (Theme theme : themes) titles.add(theme.title);
        return titles;
    }

    private static boolean emptyShown(Fragment page) {
        // Requires both that the empty view is visible and that the list is not.
        return page.getView().findViewById(R.id.empty_list_item).getVisibility() == View.VISIBLE
                && page.getView().findViewById(R.id.recyclerList).getVisibility() != View.VISIBLE;
    }

    private static RecyclerView list(MainActivity main) {
        // The current page's list, as returned by page.
        return page(main).getView().findViewById(R.id.recyclerList);
    }

    private static ImageView star(MainActivity main, String title) {
        return row(main, title).findViewById(R.id.fav_icon);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The texts of the snackbars on screen.
     */
    private static List<String> snackbars(MainActivity main) {
        List<String> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // The whole decor tree is walked recursively, so every snackbar text on screen is
        // collected, not just the first.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
