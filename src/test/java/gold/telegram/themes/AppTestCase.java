/*
 * Base class for the Robolectric tests, which run the app against the stub themes server and the
 * local Firebase data files. A static block points the Firebase libraries at those files and
 * starts the server when the class is first initialized. Before each test the app's package gets a
 * signing certificate and the device gets an id. After each test, reflection resets library
 * singletons and the app's static fields, so no state carries over to the next test. The helpers
 * drive the app as a user would: startApp builds the splash screen, openMain builds the main
 * screen from the intent the splash recorded, and the list helpers read the current page's
 * RecyclerView adapter, with every wait going through waitFor.
 */
package gold.telegram.themes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.activities.SplashActivity;
import gold.telegram.themes.adapters.ImageAdapter;
import gold.telegram.themes.adapters.SimpleImageAdapter;
import gold.telegram.themes.objects.Theme;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ThemesServer;

/**
 * Runs the app in Robolectric against the stub themes server and the Firebase stand-ins' data,
 * and resets the app's static state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static {
        // The properties are set before ThemesServer.start so anything reading them afterwards
        // sees absolute paths; the relative paths resolve against the JVM's working directory, so
        // the data folders must sit under it.
        System.setProperty("firebase.database.file", new File("stubs/data/firebase/database.json").getAbsolutePath());
        System.setProperty("firebase.storage.dir", new File("stubs/data/firebase/storage").getAbsolutePath());
        ThemesServer.start();
    }

    /**
     * An installed app carries its signing certificate; Robolectric's app has none.
     */
    @Before
    public void signApp() {
        // Robolectric's package manager shadow hands out the mutable PackageInfo of the app's own
        // package, so writing signatures here makes later signature lookups on that package return
        // this single certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature("308201a2")};
        // and a phone has a device id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void resetApp() throws Exception {
        // Glide keeps a process-wide singleton tied to the application it was built with; tearing
        // it down makes the next test build a fresh one for its own application.
        Glide.tearDown();
        // the libraries' singletons hold this test's views and folders
        setStatic("com.google.android.material.snackbar.SnackbarManager", "snackbarManager", null);
        // FileProvider's static cache maps authorities to path strategies built from this test's
        // folders; an empty map makes the next test build its own strategies.
        setStatic("androidx.core.content.FileProvider", "sCache", new HashMap<>());
        // The server is started again and then reset: root(null) drops any data folder a test
        // pointed it at, and clearRecords drops what it recorded during the test.
        ThemesServer.start();
        ThemesServer.root(null);
        ThemesServer.clearRecords();
        // Every setStatic call names a field by string, so renaming one of these fields in the app
        // makes every test fail here with NoSuchFieldException rather than at compile time.
        setStatic("gold.telegram.themes.DatabaseHandler", "mInstance", null);
        setStatic("gold.telegram.themes.activities.SplashActivity", "URL", Constants.PATHS.TELEGRAM_PATH_THEMES_D);
        setStatic("gold.telegram.themes.tasks.LoadTelegramXmlAsync", "error", 0);
        setStatic("gold.telegram.themes.tasks.FirebaseStorageTask", "error", 0);
        setStatic("gold.telegram.themes.InterstitialAdManager", "interstitialAd", null);
        // The three list fragments share one naming pattern, for example Recent gives
        // RecentListFragment with the fields totalShown and recentList; a page added to this loop
        // must follow that pattern.
        for (String page : new String[]{"Recent", "Popular", "Rating"}) {
            setStatic("gold.telegram.themes.fragments." + page + "ListFragment", "totalShown", false);
            setStatic("gold.telegram.themes.fragments." + page + "ListFragment", page.toLowerCase() + "List", null);
        }
        setStatic("gold.telegram.themes.fragments.UpdateImageListFragment", "snackShown", false);
        // Globals are reset to the same starting values a fresh process would use, so each test
        // begins with no loaded themes and a zero load time.
        Globals.THEMES = Globals.TELEGRAM_THEMES = null;
        Globals.SERVER = Constants.PATHS.PLUS_PATH;
        Globals.lastTime = 0;
        Globals.getInstance().setLoadTime(0);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones, and the
     * null target works only because the field is static. setAccessible opens private fields, but
     * a static final field still throws IllegalAccessException on set.
     */
    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Lets the app run, its background tasks and the main looper's clock included, until cond
     * holds; fails after 15 s.
     */
    protected static void waitFor(BooleanSupplier cond) {
        // The 15 s limit is measured in wall-clock time, while each pass moves the looper's
        // virtual clock 50 ms ahead; for example, a message posted with a 2 s delay runs after
        // about 40 passes, long before the real limit.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idleFor runs every main-looper message due within the next 50 ms of virtual time.
            // The 10 ms real sleep gives background threads, such as the AsyncTask pool and the
            // server, time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The activity the app started last, or null.
     */
    protected static Intent nextStarted() {
        // Each call removes the intent it returns from the shadow's queue, so a start can be read
        // only once and later callers see the next one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the app as its launcher does and follows it to the main screen, whose first page
     * has listed its themes.
     */
    protected static MainActivity startApp() {
        // setup() drives the splash screen through create, start, resume and visible, as a launch
        // from the launcher does.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return openMain(splash.get());
    }

    /**
     * Waits until the splash screen opens the main screen, then starts it.
     */
    protected static MainActivity openMain(Activity splash) {
        // A one-element array lets the lambda keep the intent it dequeued, since a lambda can
        // capture only effectively final locals and nextStarted consumes the intent.
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = nextStarted()) != null);
        // Any other first start, such as an error screen, fails the test and shows the intent in
        // the message.
        if (!MainActivity.class.getName().equals(main[0].getComponent().getClassName())) {
            throw new AssertionError("opened " + main[0]);
        }
        // Building from the recorded intent passes on whatever extras the splash screen put there.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        // Returning only once the first page lists a title means callers can read rows at once.
        waitFor(() -> titles(activity).size() > 0);
        return activity;
    }

    /**
     * The titles the current page lists.
     */
    protected static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = page(activity).getView().findViewById(R.id.recyclerList);
        if (list.getAdapter() == null) return titles;
        // The default view uses ImageAdapter and the simple view uses SimpleImageAdapter; an
        // adapter of any other class fails this cast.
        List<Theme> themes = list.getAdapter() instanceof ImageAdapter ? ((ImageAdapter) list.getAdapter()).getList()
                : ((SimpleImageAdapter) list.getAdapter()).getList();
        // An empty result, rather than an exception, lets waitFor callers keep polling until the
        // list arrives.
        if (themes == null) return titles;
        for (Theme theme : themes) titles.add(theme.title);
        return titles;
    }

    /**
     * The fragment of the current page: the pager shows only that one's menu.
     */
    protected static Fragment page(MainActivity activity) {
        // This relies on the pager marking only the shown fragment's menu visible. Fragments with
        // no view, not yet created or already destroyed, are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null) return f;
        }
        throw new AssertionError("no current page");
    }

    protected static SharedPreferences prefs() {
        // These are the app's default preferences, a different file from the "prefs" file that
        // ComponentsTest reads.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The current page's row that shows title, scrolled into view.
     */
    protected static View row(MainActivity main, String title) {
        RecyclerView list = page(main).getView().findViewById(R.id.recyclerList);
        // A row far down the list has no view holder until it is scrolled to, and the holder
        // appears only after a later layout pass, which waitFor's looper idling drives.
        int pos = titles(main).indexOf(title);
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Picks the simple view in the menu and waits for its rows.
     */
    protected static void simpleView(MainActivity main) {
        // clickMenuItem sends the item to the activity's options-menu handling as a tap would.
        shadowOf(main).clickMenuItem(R.id.menuViewSimple);
        // The adapter can be swapped before its list is filled, so the wait also requires the
        // expected first title.
        waitFor(() -> ((RecyclerView) page(main).getView().findViewById(R.id.recyclerList)).getAdapter() instanceof SimpleImageAdapter
                && titles(main).get(0).equals("carol.Candy"));
    }

    /**
     * Clicks an item of the appcompat popup menu on screen (ShadowPopupMenu sees only the
     * framework's PopupMenu).
     */
    protected static void clickPopupItem(String title) {
        // Idling first lets the popup's window be added before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The last root name is taken as the popup, since it is the window added most recently, on
        // top of the activity.
        String[] names = windows.getViewRootNames();
        ListView list = listIn(windows.getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // After the click, an idle lets the work the click posted run before the helper
                // returns.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search in child order, returning the first ListView found or null; the
     * instanceof test in the loop condition stops the search at leaf views.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    protected static void click(AlertDialog dialog, int button) {
        // The idle lets the dialog's listeners and its dismissal run before the caller checks the
        // result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The snackbar text view on screen that shows text, or null.
     */
    protected static TextView snack(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on text that contains the given string, so
        // checking the snackbar text id keeps other views with the same text out.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == com.google.android.material.R.id.snackbar_text) return (TextView) view;
        }
        return null;
    }

    /**
     * The Firestore stand-in's document at collection/document/... path, or null.
     */
    protected static Map<String, Object> firestore(String... path) {
        // path alternates collection and document ids and must have an even length of at least 2;
        // for example ("a", "b", "c", "d") reads document d of collection c under a/b. Each id is
        // read by index, so an odd length runs past the end of the array.
        DocumentReference doc = FirebaseFirestore.getInstance("database").collection(path[0]).document(path[1]);
        for (int i = 2; i < path.length; i += 2) doc = doc.collection(path[i]).document(path[i + 1]);
        Task<DocumentSnapshot> task = doc.get();
        // getResult throws if the read failed, and getData returns null when the document does not
        // exist.
        waitFor(task::isComplete);
        return task.getResult().getData();
    }
}
