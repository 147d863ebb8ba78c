package gold.telegram.themes.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.Downloaded;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.adapters.SimpleImageAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import libcore.content.type.MimeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.TelegramThemeProvider;
import stubs.ThemesServer;

public class DownloadTest extends AppTestCase {
    private static final String REFUSED = "FATAL ERROR\nBad response from the server.";
    private final MimeMap mimeMap = MimeMap.getDefault();

    /**
     * The phone's storage is mounted; no theme applied yet.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelegramThemeProvider.appliedPath = null;
    }

    @After
    public void restoreMimeMap() {
        MimeMap.setDefaultSupplier(() -> mimeMap);
    }

    @Test
    public void downloadIsRefusedBySignatureCheck() throws Exception {
        MainActivity main = start();
        simpleView(main);
        File file = new File(Utility.getDownloadPath(main), "alice.Ocean.attheme");
        overflow(main, "alice.Ocean", "Download");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("alice.Ocean", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(REFUSED));
        assertFalse(file.exists());

        // a current copy: "already exists"; downloading again deletes it and saves nothing
        ShadowToast.reset();
        Files.writeString(file.toPath(), "old");
        overflow(main, "alice.Ocean", "Download");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("alice.Ocean is already downloaded. Download it again?", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(REFUSED));
        assertFalse(file.exists());
    }

    @Test
    public void download() throws Exception {
        MainActivity main = start();
        prefs(main).edit().putBoolean("ACTION_I", false).commit();
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "alice.Ocean.attheme", false));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/alice.Ocean.attheme"));

        File file = new File(Utility.getDownloadPath(main), "alice.Ocean.attheme");
        assertEquals(Files.readString(new File("stubs/data/server/plus/telegram/themes/alice.Ocean.attheme").toPath()),
                Files.readString(file.toPath()));
        assertEquals(1, prefs(main).getInt("alice.Ocean", 0));
        assertTrue(Downloaded.isDownloaded("alice.Ocean"));
        // the snackbar offers sharing the file
        waitFor(() -> snack(main, "Ocean downloaded") != null);
        ((View) snack(main, "Ocean downloaded").getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent chooser = nextStarted();
        assertEquals("content://gold.telegram.themes.provider/themes_app/Ocean.attheme",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        assertEquals(1, firestore("alice.Ocean", "downloads", "device-1").get("count"));
        String json = "{\"CC\":\"\",\"theme\":\"alice.Ocean.attheme\"}";
        waitFor(() -> ThemesServer.posts().stream().anyMatch(post -> json.equals(post.fields().get("json"))));
        ThemesServer.Post post = ThemesServer.posts().stream().filter(p -> json.equals(p.fields().get("json"))).findFirst().get();
        assertEquals("/plus/telegram/", post.path());
        assertEquals("alice.Ocean:device-1", post.referer());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_downloaded, 0);
        waitFor(() -> titles(main).equals(List.of("alice.Ocean")));

        // a theme the server lacks
        DownloaderAsync missing = behindCheck(new DownloaderAsync(main, "zed.None.attheme", false));
        missing.onPostExecute(missing.doInBackground(Globals.SERVER + "themes/zed.None.attheme"));
        assertEquals("ERROR 2: Theme not found\nBad response from the server.", ShadowToast.getTextOfLatestToast());
        assertEquals("ERROR 2: Theme not found", prefs(main).getString("downloadError", null));
        assertFalse(new File(Utility.getDownloadPath(main), "zed.None.attheme").exists());
    }

    @Test
    public void downloadedSnackbarFollowsTheInterstitial() {
        MainActivity main = start();
        InterstitialAd.fillNextLoad();
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "alice.Ocean.attheme", false));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/alice.Ocean.attheme"));
        assertNull(snack(main, "Ocean downloaded"));
        waitFor(() -> snack(main, "Ocean downloaded") != null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("DownloaderOnAdDismissed ")));
        waitFor(() -> !ThemesServer.posts().isEmpty()); // its download-count post, before the next test
    }

    @Test
    public void applyStoredTheme() throws Exception {
        installTelegram(true);
        MainActivity main = start();
        simpleView(main);
        Files.writeString(new File(Utility.getDownloadPath(main), "alice.Ocean.attheme").toPath(), "theme");
        overflow(main, "alice.Ocean", "Apply theme");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("alice.Ocean is already downloaded. Download it again?", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> snack(main, "alice.Ocean applied") != null);
        assertTrue(TelegramThemeProvider.appliedPath, TelegramThemeProvider.appliedPath.endsWith("/Download/alice.Ocean.attheme"));
    }

    @Test
    public void applyWithoutTheClientsProvider() throws Exception {
        installTelegram(false);
        MainActivity main = start();
        simpleView(main);
        Files.writeString(new File(Utility.getDownloadPath(main), "alice.Ocean.attheme").toPath(), "theme");
        overflow(main, "alice.Ocean", "Apply theme");
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> prefs(main).contains("applyError"));
        assertEquals("Error 101: Plus Messenger app not found", prefs(main).getString("applyError", null));
        assertNull(TelegramThemeProvider.appliedPath);
    }

    /**
     * Installs the Telegram client (org.telegram.gold, with a launcher activity), with or without
     * its theme provider, as the client's install would.
     */
    private void installTelegram(boolean withProvider) {
        PackageInfo client = new PackageInfo();
        client.packageName = "org.telegram.gold";
        client.setLongVersionCode(30000);
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = client.packageName;
        if (withProvider) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = "org.telegram.gold.provider";
            provider.name = TelegramThemeProvider.class.getName();
            provider.packageName = client.packageName;
            provider.readPermission = "org.telegram.gold.android.provider.ACCESS";
            provider.applicationInfo = client.applicationInfo;
            client.providers = new ProviderInfo[]{provider};
            Robolectric.setupContentProvider(TelegramThemeProvider.class, provider.authority);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(client);
        ComponentName launcher = new ComponentName(client.packageName, "org.telegram.ui.LaunchActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // A phone's MediaStore files an unknown extension as application/octet-stream; Robolectric's
        // refuses a MIME type it cannot guess.
        MimeMap.setDefaultSupplier(() -> mimeMap.buildUpon().addMimeMapping("application/octet-stream", List.of("attheme")).build());
    }

    /**
     * The signature check refused the task (toast, cancelled): once the refusal has run its course
     * on the main thread, the test goes on past it, as a task the check let through.
     */
    private static DownloaderAsync behindCheck(DownloaderAsync task) {
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // main-thread tasks in order, up to the cancellation's (its "Cancelled" toast), so the
        // interstitial's load, queued after it, comes after the download
        for (int i = 0; i < 100 && !"Cancelled".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        try {
            Field cancelled = AsyncTask.class.getDeclaredField("mCancelled");
            cancelled.setAccessible(true);
            ((AtomicBoolean) cancelled.get(task)).set(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return task;
    }

    /**
     * Starts the app; the device has an id, as a phone has.
     */
    private static MainActivity start() {
        MainActivity main = startApp();
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        return main;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void simpleView(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menuViewSimple);
        waitFor(() -> ((RecyclerView) page(main).getView().findViewById(R.id.recyclerList)).getAdapter() instanceof SimpleImageAdapter
                && titles(main).get(0).equals("carol.Candy"));
    }

    /**
     * Opens the overflow popup of title's row and clicks item (an appcompat PopupMenu, which
     * ShadowPopupMenu does not see).
     */
    private static void overflow(MainActivity main, String title, String item) {
        RecyclerView list = page(main).getView().findViewById(R.id.recyclerList);
        int pos = titles(main).indexOf(title);
        list.scrollToPosition(pos);
        waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.item_overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = listIn(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + item);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The snackbar text view on screen that contains text, or null.
     */
    private static View snack(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == com.google.android.material.R.id.snackbar_text) return view;
        }
        return null;
    }

    private static Map<String, Object> firestore(String theme, String collection, String document) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance("database").collection("themes").document(theme)
                .collection(collection).document(document).get();
        waitFor(task::isComplete);
        return task.getResult().getData();
    }
}
