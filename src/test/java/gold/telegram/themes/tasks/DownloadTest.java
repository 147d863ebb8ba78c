/*
 * Tests the theme download and apply flows driven from MainActivity: the download dialog,
 * DownloaderAsync's refusal by the signature check, the saved file, download counts in
 * preferences, Firestore and the stub server, the share snackbar and its timing against
 * interstitial ads, and applying a theme through the client's content provider. Every
 * DownloaderAsync here is first refused, so behindCheck lets the refusal finish on the main
 * looper, clears the task's cancelled flag and hands it back. The test then runs doInBackground
 * and onPostExecute itself, on the test thread. installTelegram registers the client package, its
 * launcher and optionally a provider, and widens the process-wide MimeMap, which restoreMimeMap
 * resets after each test; static state such as TelegramThemeProvider.appliedPath is reset in
 * setUp, and some tests wait for their server posts before ending.
 */
package gold.telegram.themes.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.Downloaded;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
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
    /**
     * The toast the signature check shows when it refuses a task; behindCheck expects it as the
     * latest toast before it lets a task through.
     */
    private static final String REFUSED = "FATAL ERROR\nBad response from the server.";
    /**
     * Captured when JUnit builds the test instance, before this test's installTelegram replaces
     * the default supplier, so restoreMimeMap can put back the unmodified map.
     */
    private final MimeMap mimeMap = MimeMap.getDefault();

    /**
     * The phone's storage is mounted; no theme applied yet.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // appliedPath is static, so without this reset a theme applied in one test would break
        // applyWithoutTheClientsProvider's assertNull in a later one.
        TelegramThemeProvider.appliedPath = null;
    }

    @After
    public void restoreMimeMap() {
        // Runs after every test, including those that never call installTelegram, so the added
        // attheme mapping never leaks into a later test.
        MimeMap.setDefaultSupplier(() -> mimeMap);
    }

    @Test
    public void downloadIsRefusedBySignatureCheck() throws Exception {
        // Goes through the real UI path: confirming the dialog starts the task, and nothing here
        // clears its refusal.
        MainActivity main = startApp();
        simpleView(main);
        File file = new File(Utility.getDownloadPath(main), "alice.Ocean.attheme");
        overflow(main, "alice.Ocean", "Download");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no copy on disk the confirmation shows only the theme title.
        assertEquals("alice.Ocean", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(REFUSED));
        assertFalse(file.exists());

        // a current copy: "already exists"; downloading again deletes it and saves nothing
        ShadowToast.reset();
        // A file already at the download path switches the dialog to its "already downloaded"
        // wording.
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
        MainActivity main = startApp();
        prefs().edit().putBoolean("ACTION_I", false).commit();
        // The task is built here, refused by the check, then revived by behindCheck so its two
        // stages can be run by hand.
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "alice.Ocean.attheme", false));
        // Runs both stages synchronously on the test thread; the URL is the server base plus
        // "themes/" plus the file name.
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/alice.Ocean.attheme"));

        File file = new File(Utility.getDownloadPath(main), "alice.Ocean.attheme");
        // The saved file must match, as text, the stub server's copy on disk.
        assertEquals(Files.readString(new File("stubs/data/server/plus/telegram/themes/alice.Ocean.attheme").toPath()),
                Files.readString(file.toPath()));
        // The preference keyed by the theme name counts downloads; after this first one it reads
        // 1.
        assertEquals(1, prefs().getInt("alice.Ocean", 0));
        assertTrue(Downloaded.isDownloaded("alice.Ocean"));
        // the snackbar offers sharing the file
        waitFor(() -> snack(main, "Ocean downloaded") != null);
        ((View) snack(main, "Ocean downloaded").getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar's action starts a chooser that wraps the share intent.
        Intent chooser = nextStarted();
        // The shared URI goes through the app's own provider and drops the author prefix:
        // "alice.Ocean.attheme" becomes "themes_app/Ocean.attheme".
        assertEquals("content://gold.telegram.themes.provider/themes_app/Ocean.attheme",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The count lives in a Firestore document under themes/alice.Ocean/downloads, one per
        // device id.
        assertEquals(1, firestore("themes", "alice.Ocean", "downloads", "device-1").get("count"));
        // The JSON body the download posts to the server: an empty CC and the theme's file name.
        String json = "{\"CC\":\"\",\"theme\":\"alice.Ocean.attheme\"}";
        // The post arrives later, so the test waits for it and then picks it out by its json
        // field, since other posts are recorded too.
        waitFor(() -> ThemesServer.posts().stream().anyMatch(post -> json.equals(post.fields().get("json"))));
        ThemesServer.Post post = ThemesServer.posts().stream().filter(p -> json.equals(p.fields().get("json"))).findFirst().get();
        assertEquals("/plus/telegram/", post.path());
        // The referer joins the theme name and the device id with a colon.
        assertEquals("alice.Ocean:device-1", post.referer());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_downloaded, 0);
        // The Downloaded screen, opened from the navigation menu, now lists exactly the one theme.
        waitFor(() -> titles(main).equals(List.of("alice.Ocean")));

        // a theme the server lacks
        DownloaderAsync missing = behindCheck(new DownloaderAsync(main, "zed.None.attheme", false));
        missing.onPostExecute(missing.doInBackground(Globals.SERVER + "themes/zed.None.attheme"));
        // the server is asked whether it has the theme off the main thread; the answer comes later
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR 2"));
        // The server's error text is shown above the generic bad-response line.
        assertEquals("ERROR 2: Theme not found\nBad response from the server.", ShadowToast.getTextOfLatestToast());
        // Only the server's part of the message is kept in preferences, and no file is left
        // behind.
        assertEquals("ERROR 2: Theme not found", prefs().getString("downloadError", null));
        assertFalse(new File(Utility.getDownloadPath(main), "zed.None.attheme").exists());
    }

    @Test
    public void downloadedSnackbarFollowsTheInterstitialOrItsLastFailedLoad() {
        MainActivity main = startApp();
        // The stub's next InterstitialAd.load gets an ad, so the snackbar has to wait for that ad
        // to be shown and dismissed.
        InterstitialAd.fillNextLoad();
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "alice.Ocean.attheme", false));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/alice.Ocean.attheme"));
        // Right after onPostExecute no snackbar exists yet: the ad's shown and dismissed callbacks
        // are still queued on the main looper.
        assertNull(snack(main, "Ocean downloaded"));
        waitFor(() -> snack(main, "Ocean downloaded") != null);
        // The analytics stub writes events to the log, so this event proves that the snackbar
        // followed the ad's dismissal.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("DownloaderOnAdDismissed ")));

        // no fill: the loads stop retrying after the download ended, or before it
        DownloaderAsync unfilled = behindCheck(new DownloaderAsync(main, "bob.Forest.attheme", false));
        unfilled.onPostExecute(unfilled.doInBackground(Globals.SERVER + "themes/bob.Forest.attheme"));
        // With no fill the load fails, and the snackbar waits for that failure instead of an ad.
        assertNull(snack(main, "Forest downloaded"));
        waitFor(() -> snack(main, "Forest downloaded") != null);
        DownloaderAsync early = behindCheck(new DownloaderAsync(main, "bob.Night.attheme", false));
        // Idling the looper first lets the failed load finish before the download stages run, the
        // "before it" case.
        shadowOf(Looper.getMainLooper()).idle();
        early.onPostExecute(early.doInBackground(Globals.SERVER + "themes/bob.Night.attheme"));
        waitFor(() -> snack(main, "Night downloaded") != null);
        // Three posts, one each for Ocean, Forest and Night.
        waitFor(() -> ThemesServer.posts().size() == 3); // their download-count posts, before the next test
    }

    @Test
    public void applyAfterDownloadThatTheClientDoesNotFindShowsAndRecordsTheError() {
        installTelegram(NotFoundProvider.class);
        MainActivity main = startApp();
        prefs().edit().putBoolean("ACTION_I", false).commit();
        // The last argument true asks the task to apply the theme once it is downloaded.
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "alice.Ocean.attheme", true));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/alice.Ocean.attheme"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "The theme could not be applied.".equals(text(ShadowDialog.getLatestDialog(), android.R.id.message)));
        // The trailing space is part of the recorded message.
        assertEquals("ERROR 5: theme not found ", prefs().getString("applyError", null));
        waitFor(() -> ThemesServer.posts().size() == 1); // its download-count post, before the next test
    }

    @Test
    public void applyStoredTheme() throws Exception {
        installTelegram(TelegramThemeProvider.class);
        MainActivity main = startApp();
        simpleView(main);
        Files.writeString(new File(Utility.getDownloadPath(main), "alice.Ocean.attheme").toPath(), "theme");
        overflow(main, "alice.Ocean", "Apply theme");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("alice.Ocean is already downloaded. Download it again?", text(dialog, android.R.id.message));
        // In the "already downloaded" dialog, the neutral button applies the stored copy without
        // downloading again.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> snack(main, "alice.Ocean applied") != null);
        // The path is passed as the assert message so a failure shows where the theme was looked
        // for.
        assertTrue(TelegramThemeProvider.appliedPath, TelegramThemeProvider.appliedPath.endsWith("/Download/alice.Ocean.attheme"));
    }

    @Test
    public void applyWithoutTheClientsProvider() throws Exception {
        // The package and its launcher are installed, but no provider answers under the client's
        // authority.
        installTelegram(null);
        MainActivity main = startApp();
        simpleView(main);
        Files.writeString(new File(Utility.getDownloadPath(main), "alice.Ocean.attheme").toPath(), "theme");
        overflow(main, "alice.Ocean", "Apply theme");
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> prefs().contains("applyError"));
        assertEquals("Error 101: Plus Messenger app not found", prefs().getString("applyError", null));
        // Holds only because setUp cleared appliedPath; the failed apply never reaches a provider.
        assertNull(TelegramThemeProvider.appliedPath);
    }

    /**
     * Installs the Telegram client (org.telegram.gold, with a launcher activity), with or without
     * (null) its theme provider, as the client's install would.
     */
    private void installTelegram(Class<? extends ContentProvider> providerClass) {
        PackageInfo client = new PackageInfo();
        client.packageName = "org.telegram.gold";
        client.setLongVersionCode(30000);
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = client.packageName;
        if (providerClass != null) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = "org.telegram.gold.provider";
            provider.name = providerClass.getName();
            provider.packageName = client.packageName;
            provider.readPermission = "org.telegram.gold.android.provider.ACCESS";
            provider.applicationInfo = client.applicationInfo;
            client.providers = new ProviderInfo[]{provider};
            // Creates the provider and registers it under the authority, so content resolver calls
            // to that authority reach it.
            Robolectric.setupContentProvider(providerClass, provider.authority);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(client);
        ComponentName launcher = new ComponentName(client.packageName, "org.telegram.ui.LaunchActivity");
        // Adds the launcher activity and its MAIN/LAUNCHER filter, so the package looks like an
        // installed client with a launch entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // A phone's MediaStore files an unknown extension as application/octet-stream; Robolectric's
        // refuses a MIME type it cannot guess.
        MimeMap.setDefaultSupplier(() -> mimeMap.buildUpon().addMimeMapping("application/octet-stream", List.of("attheme")).build());
    }

    /**
     * The client's provider, answering 20: it finds no such theme.
     */
    public static class NotFoundProvider extends TelegramThemeProvider {
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 20;
        }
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
            // At most 100 tasks, so a refusal that never cancels fails the assert below instead of
            // looping forever.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        try {
            // AsyncTask keeps its cancelled state in this private AtomicBoolean; setting it false
            // makes isCancelled() read false, so the stages run as for a task the check let
            // through.
            Field cancelled = AsyncTask.class.getDeclaredField("mCancelled");
            cancelled.setAccessible(true);
            ((AtomicBoolean) cancelled.get(task)).set(false);
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection failure into a test failure, so callers need not
            // declare it.
            throw new AssertionError(e);
        }
        return task;
    }

    /**
     * Opens the overflow popup of title's row and clicks item (an appcompat PopupMenu, which
     * ShadowPopupMenu does not see).
     */
    private static void overflow(MainActivity main, String title, String item) {
        // Each row has its own overflow button; row finds the one whose title matches.
        row(main, title).findViewById(R.id.item_overflow).performClick();
        clickPopupItem(item);
    }
}
