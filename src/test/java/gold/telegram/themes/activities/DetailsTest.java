package gold.telegram.themes.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.R;
import gold.telegram.themes.TouchImageView;
import gold.telegram.themes.objects.Theme;
import gold.telegram.themes.tasks.FetchWebsiteDataAsync;
import gold.telegram.themes.tasks.FilterListAsync;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ThemesServer;

/**
 * Theme details (DetailsActivity) and full-screen images (ImagePagerActivity), opened as the user
 * opens them: a tap on a theme's image in the Recent list of the main screen.
 */
public class DetailsTest extends AppTestCase {
    /**
     * The folder is deleted after each test; ThemesServer is pointed at it in one test and reset
     * to its default root after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * select is called from background network threads while the test reads the list, hence the
     * synchronized wrapper.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * The previous default selector, kept so loopback requests can use it and so it can be
     * restored after the test.
     */
    private ProxySelector old;

    /**
     * Hosts outside this machine (t.me, the photo host) give no answer, whatever the network,
     * and the addresses the app asks for are recorded.
     */
    @Before
    public void offline() {
        old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                // Loopback traffic to the stub server goes through the old selector; any other
                // host goes through an HTTP proxy on local port 1, where a connection is normally
                // refused at once instead of timing out.
                return "127.0.0.1".equals(uri.getHost()) ? old.select(uri)
                        : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void online() {
        // ProxySelector's default is JVM-wide, so it must be restored or later tests would stay
        // offline.
        ProxySelector.setDefault(old);
    }

    @Test
    public void detailsShowPagesNamesDateDownloadsRatingAndLikes() {
        MainActivity main = startApp();
        DetailsActivity night = openDetails(main, "bob.Night");
        // the server has no bob.Night_contacts image: that page goes
        waitFor(() -> pager(night).getAdapter().getCount() == 2);
        settle();
        assertEquals(2, ((TabLayout) night.findViewById(R.id.tab_layout)).getTabCount());
        // The details screen opens on index 1, the page after the first.
        assertEquals(1, pager(night).getCurrentItem());
        assertEquals("Night", text(night, R.id.tvName));
        assertEquals("bob", text(night, R.id.tvUser));
        // Formatting the same instant with the same pattern here keeps the expected text
        // independent of the JVM's default time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1780000000000L)), text(night, R.id.tvDate));
        assertEquals(View.GONE, night.findViewById(R.id.tvLabel).getVisibility());
        assertEquals("1500", text(night, R.id.tvDownloads));
        // the list said 2.5; logs/ratings/bob.Night.rate.txt says 2.6:7
        assertEquals(String.format("%.1f", 2.6f), text(night, R.id.tvRating));
        assertEquals("21", text(night, R.id.tvLikes));
        assertEquals("Dark", text(night, R.id.tvCategories));

        // carol.Candy: a new theme with all three pages and no rating file
        DetailsActivity candy = openDetails(main, "carol.Candy");
        settle();
        assertEquals(3, pager(candy).getAdapter().getCount());
        // pageShowing fails with an error naming the missing image if no page is tagged with it.
        for (String page : new String[]{"main", "chat", "contacts"}) pageShowing(pager(candy), "carol.Candy_" + page + ".jpg");
        assertEquals("NEW", text(candy, R.id.tvLabel));
        assertEquals(View.VISIBLE, candy.findViewById(R.id.tvLabel).getVisibility());
        assertEquals("60", text(candy, R.id.tvDownloads));
        // With no rating file, the rating shows "0".
        assertEquals("0", text(candy, R.id.tvRating));
        assertEquals("1", text(candy, R.id.tvLikes));
    }

    @Test
    public void themerDetailsShowAliasOrChannelAndListTheOtherThemes() {
        MainActivity main = startApp();
        // alice: "user:alice_tg"; her profile page comes from the stub, and once its photo failed,
        // the rows load
        DetailsActivity sunset = openDetails(main, "alice.Sunset");
        settle();
        // the photo loads outside AsyncTask's pool, and the rows follow it
        waitFor(() -> "#Nature (2)".equals(text(sunset, R.id.tvCategory)));
        assertEquals("@alice_tg", text(sunset, R.id.tvUserName));
        assertEquals(View.VISIBLE, sunset.findViewById(R.id.tvUserName).getVisibility());
        // The profile page was requested under the base URL from the themes.server property, which
        // the proxy selector recorded.
        assertTrue(asked.toString(), asked.contains(System.getProperty("themes.server") + "alice_tg"));
        // The photo was requested even though its host cannot answer.
        assertTrue(asked.contains("https://cdn.example/alice.jpg"));
        assertEquals("Alice Themes", text(sunset, R.id.tvUser));
        assertEquals("Designs chat themes", text(sunset, R.id.tvBio));
        assertEquals("More from alice (1)", text(sunset, R.id.tvMore));
        // One child in the row matches the count in the "More from" heading.
        assertEquals(1, ((ViewGroup) sunset.findViewById(R.id.linearScrollMore)).getChildCount());
        assertEquals("#Nature (2)", text(sunset, R.id.tvCategory));

        // bob: "channel:bob_themes"
        DetailsActivity forest = openDetails(main, "bob.Forest");
        settle();
        assertEquals(View.GONE, forest.findViewById(R.id.tvUserName).getVisibility());
        assertEquals(View.VISIBLE, forest.findViewById(R.id.layoutChannel).getVisibility());
        assertEquals("bob's channel", text(forest, R.id.tvUserChannel));
        assertEquals("@bob_themes", text(forest, R.id.tvChannelAlias));
        assertEquals("Bob's Themes", text(forest, R.id.tvChannelName));
        assertEquals("1234 subscribers", text(forest, R.id.tvChannelInfo));
        assertEquals("More from bob (1)", text(forest, R.id.tvMore));
        assertEquals(1, ((ViewGroup) forest.findViewById(R.id.linearScrollMore)).getChildCount());
        assertEquals("#Nature (2)", text(forest, R.id.tvCategory));
        // Two category rows appear because this theme has two categories, each with its own count.
        assertEquals(2, ((ViewGroup) forest.findViewById(R.id.linearScrollCategory)).getChildCount());
        assertEquals("#Dark (1)", text(forest, R.id.tvCategory2));
        assertEquals(1, ((ViewGroup) forest.findViewById(R.id.linearScrollCategory2)).getChildCount());

        // carol: no themer file
        DetailsActivity candy = openDetails(main, "carol.Candy");
        settle();
        assertEquals(View.GONE, candy.findViewById(R.id.tvUserName).getVisibility());
        assertEquals(View.GONE, candy.findViewById(R.id.layoutChannel).getVisibility());
    }

    @Test
    public void otherThemesFilterAnswersOnceOnTheMainThread() {
        // Each callback records which one ran and whether it ran on the main looper, so a single
        // list comparison checks both.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        FilterListAsync.FilterListListener listener = new FilterListAsync.FilterListListener() {
            public void completed(List<Theme> s) {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "completed " + s.size() : "completed off main");
            }

            public void cancelled(String result) {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "cancelled" : "cancelled off main");
            }

            public void nullList() {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "nullList" : "nullList off main");
            }
        };
        // no list; a theme whose title has no dot
        List<Theme> themes = List.of(new Theme("alice.Ocean", null, null, null, null, null, null, null),
                new Theme("alice", null, null, null, null, null, null, null));
        // Each run waits for FINISHED before the next starts, so the null-list callback is always
        // recorded before the second run's callback.
        for (Object list : new Object[]{null, themes}) {
            FilterListAsync task = new FilterListAsync(listener);
            // The task runs on the pool, and its callbacks reach the main thread through the main
            // looper that waitFor idles.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list, "alice", "Sunset");
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        }
        // Exactly one callback per run, both on the main thread; an extra callback or one off the
        // main thread changes the list and fails.
        assertEquals(List.of("nullList", "cancelled"), heard);
    }

    @Test
    public void profileFetchAnswersPageFieldsOrNulls() throws Exception {
        String pages = System.getProperty("themes.server");
        // A fetched page yields four strings: name, bio, photo URL, and an alias or member line.
        assertArrayEquals(new String[]{"Alice Themes", "Designs chat themes", "https://cdn.example/alice.jpg", "@alice_tg"},
                fetch(pages + "alice_tg"));
        assertArrayEquals(new String[]{"Bob's Themes", "Dark and green themes, new ones every week", "https://cdn.example/bob.jpg", "1 234 members"},
                fetch(pages + "bob_themes"));
        // An empty page, a missing page and a host the proxy blocks all give four nulls rather
        // than an exception.
        String[] none = new String[4];
        assertArrayEquals(none, fetch(pages + "empty"));
        assertArrayEquals(none, fetch(pages + "missing"));
        assertArrayEquals(none, fetch("https://t.me/alice_tg"));

        // on the screen: alice's page is missing, so her line is as it was, and with no photo to
        // wait for, her other themes are listed
        MainActivity main = startApp();
        // The temporary root gets only the themer file, so the themer's profile page is missing
        // from the server.
        File data = tmp.newFolder();
        Path themer = data.toPath().resolve("plus/telegram/uploads/themers/alice.txt");
        Files.createDirectories(themer.getParent());
        Files.copy(Path.of("stubs/data/server/plus/telegram/uploads/themers/alice.txt"), themer);
        ThemesServer.root(data);
        DetailsActivity sunset = openDetails(main, "alice.Sunset");
        settle();
        // With no profile, the user line keeps the plain name from the themer file.
        assertEquals("alice", text(sunset, R.id.tvUser));
        assertEquals(View.GONE, sunset.findViewById(R.id.tvBio).getVisibility());
        assertEquals(View.GONE, sunset.findViewById(R.id.tgProfile).getVisibility());
        assertEquals("More from alice (1)", text(sunset, R.id.tvMore));
    }

    @Test
    public void downloadButtonOpensDownloadDialog() throws Exception {
        // the Telegram client is installed, so a tap offers to apply
        ComponentName client = new ComponentName("org.telegram.gold", "org.telegram.ui.LaunchActivity");
        // Registering a launcher activity for the client package makes the package manager resolve
        // it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(client, launcher);
        DetailsActivity details = openDetails(startApp(), "bob.Night");
        View fab = details.findViewById(R.id.fab);

        // A tap opens the apply dialog, while a long press opens the download dialog, which offers
        // apply as its neutral button.
        fab.performClick();
        AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apply theme", text(apply, androidx.appcompat.R.id.alertTitle));
        assertEquals("bob.Night", text(apply, android.R.id.message));
        // The apply dialog is closed so that only the download dialog is on screen for the next
        // checks.
        apply.dismiss();

        fab.performLongClick();
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download", text(download, androidx.appcompat.R.id.alertTitle));
        assertEquals("bob.Night", text(download, android.R.id.message));
        assertEquals("Apply theme", download.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void detailsPageOpensFullScreenImagesThatToggleAndZoom() {
        ImagePagerActivity pager = openPager();
        ViewPager pages = pager.findViewById(R.id.pager);
        assertEquals(3, pages.getAdapter().getCount());
        // The pager opens on index 1, the chat page that was tapped.
        assertEquals(1, pages.getCurrentItem());
        assertEquals("Sunset", pager.getTitle().toString());
        assertEquals("alice", pager.getSupportActionBar().getSubtitle().toString());
        TouchImageView image = pageShowing(pages, "alice.Sunset_chat.jpg").findViewById(R.id.image);
        // Scaling needs both the loaded image and a laid-out view, since the fitted matrix depends
        // on both.
        waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);
        View toolbar = pager.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // fingers 100 px apart, then 180, then 270 (all on the image): 1.5 times the zoom, and no tap
        float fitted = scale(image);
        // The asserted 1.5 is 270/180: the zoom counts from the 180 px span of the first move, not
        // from the 100 px span at pointer down.
        touch(image, MotionEvent.ACTION_DOWN, 1, 50);
        // The pointer index shifted into the action bits marks the second finger as the one going
        // down or up.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50);
        touch(image, MotionEvent.ACTION_MOVE, 2, 90);
        touch(image, MotionEvent.ACTION_MOVE, 2, 135);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 135);
        touch(image, MotionEvent.ACTION_UP, 1, 135);
        settle();
        assertEquals(1.5f * fitted, scale(image), 0.001f);
        // The pinch did not count as a tap, so the toolbar stays visible.
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // a tap hides the toolbar, the next shows it
        touch(image, MotionEvent.ACTION_DOWN, 1, 0);
        touch(image, MotionEvent.ACTION_UP, 1, 0);
        // The toolbar hides some looper time after the tap, so the test waits instead of asserting
        // at once, while performClick below toggles it before returning.
        waitFor(() -> toolbar.getVisibility() == View.GONE);
        image.performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void fullScreenMenuContactsReportsAndCopiesLink() {
        ImagePagerActivity pager = openPager();
        Menu menu = ((Toolbar) pager.findViewById(R.id.toolbar)).getMenu();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) offered.add(menu.getItem(i).getTitle().toString());
        }
        // Only visible items are collected, in menu order, so a hidden item or a reordering fails
        // the comparison.
        assertEquals(List.of("Copy link", "Contact themer", "Report"), offered);

        shadowOf(pager).clickMenuItem(R.id.item_contact);
        Intent[] contact = new Intent[1];
        // The contact link may start after the click returns, so the test polls for it.
        waitFor(() -> (contact[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, contact[0].getAction());
        assertEquals("https://t.me/alice_tg", contact[0].getDataString());

        shadowOf(pager).clickMenuItem(R.id.item_report);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report", text(report, androidx.appcompat.R.id.alertTitle));
        assertEquals("alice.Sunset", text(report, android.R.id.message));
        report.dismiss();

        shadowOf(pager).clickMenuItem(R.id.item_copy_link);
        ClipboardManager clipboard = (ClipboardManager) pager.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://themes.example/attheme/alice.Sunset", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link to alice.Sunset copied", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the chat image of the title's row in the Recent list and opens what the app started. */
    private static DetailsActivity openDetails(MainActivity main, String title) {
        // Building from the intent the row's tap started gives the activity the same extras the
        // app passes.
        return Robolectric.buildActivity(DetailsActivity.class, detailsIntent(main, title)).setup().get();
    }

    private static Intent detailsIntent(MainActivity main, String title) {
        RecyclerView list = page(main).getView().findViewById(R.id.recyclerList);
        int position = titles(main).indexOf(title);
        list.scrollToPosition(position);
        // A row has no view holder until it is scrolled into view and laid out again, which
        // waitFor's idling drives.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image2).performClick();
        // The details screen must already be started when performClick returns, so nextStarted is
        // read without waiting.
        Intent intent = nextStarted();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * alice.Sunset's details, then a tap on its chat page and the screen the app started, over
     * which the details screen pauses and stops as the system has it.
     */
    private static ImagePagerActivity openPager() {
        // The controller is kept so the details screen can be paused before the pager is built and
        // stopped after it.
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, detailsIntent(startApp(), "alice.Sunset")).setup();
        settle();
        pageShowing(pager(details.get()), "alice.Sunset_chat.jpg").findViewById(R.id.image).performClick();
        Intent intent = nextStarted();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing before and stopping after building the new screen follows the order the system
        // uses when one activity opens over another.
        details.pause();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        details.stop();
        return pager;
    }

    private static ViewPager pager(DetailsActivity details) {
        return details.findViewById(R.id.pager);
    }

    /** The pager's page tagged with the image URL that ends in name. */
    private static View pageShowing(ViewPager pager, String name) {
        // Only pages the ViewPager has attached are searched; with the default offscreen limit of
        // 1 and current item 1, all three pages of a three-page pager are attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // String.valueOf turns a null tag into "null", so untagged pages are skipped instead
            // of throwing.
            if (String.valueOf(pager.getChildAt(i).getTag()).endsWith("/" + name)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + name);
    }

    private static String text(DetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Lets the app's background tasks run until none has run for a while. */
    private static void settle() {
        // The cast holds because THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which exposes the
        // active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        // The counter grows on each pass with no active or queued task and drops to 0 on a busy
        // one; more than 10 quiet passes in a row, each at least 10 ms real and 50 ms virtual,
        // count as settled.
        waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) > 10);
    }

    private static String[] fetch(String url) {
        String[][] answer = new String[1][];
        // The callback stores the result in the array, and waitFor idles the looper until it
        // arrives.
        new FetchWebsiteDataAsync(result -> answer[0] = result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // values[0] is the matrix's x scale, which equals the zoom while scaling is uniform.
        return values[0];
    }

    /**
     * Time of the latest event in the current gesture; reset only by ACTION_DOWN.
     */
    private static long touchTime;

    /** One touch event on the view: pointers count fingers, half apart from its centre. */
    private static void touch(View view, int action, int pointers, float half) {
        if (action == MotionEvent.ACTION_DOWN) touchTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half to the left of centre and the rest half to the right; for
            // example, a 400 px wide view with half 50 gives x = 150 and 250, 100 px apart.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -half : half);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments are evaluated left to right, so downTime is touchTime before the 20 ms step
        // and eventTime is the value after it: with T at ACTION_DOWN, the events get (T, T+20),
        // then (T+20, T+40).
        MotionEvent event = MotionEvent.obtain(touchTime, touchTime += 20, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once dispatched, so it must not be used after
        // this.
        event.recycle();
    }
}
