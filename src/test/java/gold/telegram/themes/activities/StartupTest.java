/*
 * Runs SplashActivity under Robolectric through its start-up paths: remote config, the
 * interstitial ad, server and storage failures, and their fallbacks. Each test steers these
 * through system properties for the Firebase database file and storage folder, through
 * ThemesServer calls, and through shared preferences. It then reads the outcome from preferences,
 * App and Globals statics, the stub server's request log, and the FirebaseAnalytics log lines that
 * ShadowLog keeps. Each analytics message starts with the event name and a space, which events and
 * eventText rely on. restoreSettings puts the properties, the server and SHOW_AD_ONLY_FOREGROUND
 * back after every test.
 */
package gold.telegram.themes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import gold.telegram.themes.App;
import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.Constants;
import gold.telegram.themes.Globals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ThemesServer;

/**
 * SplashActivity's start-up paths: remote config, the interstitial, server failures and their
 * fallbacks, run from the splash against the stub server and the Firebase and Ads stand-ins.
 */
public class StartupTest extends AppTestCase {
    /**
     * The property values as the class is loaded, kept so restoreSettings can restore them after a
     * test points them at temporary files.
     */
    private static final String DATABASE = System.getProperty("firebase.database.file");
    private static final String STORAGE = System.getProperty("firebase.storage.dir");
    private static final long HOUR = 3600000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreSettings() {
        System.setProperty("firebase.database.file", DATABASE);
        System.setProperty("firebase.storage.dir", STORAGE);
        // Several tests stop the server or give it a temporary root.
        ThemesServer.start();
        App.SHOW_AD_ONLY_FOREGROUND = false;
    }

    @Test
    public void remoteConfigIsReadOnFirstStartAndAgainOnlyAfterItsRefreshWindow() throws Exception {
        startApp();
        SharedPreferences prefs = prefs();
        // The values from the stub database: R is the config refresh window in hours and RI the
        // interstitial interval in hours.
        assertEquals(9, prefs.getInt("TEMP_VERSION", -1));
        assertEquals(24, prefs.getInt("R", -1));
        assertEquals(2, prefs.getInt("RI", -1));
        assertTrue(prefs.getBoolean("LOAD_I", false) && prefs.getBoolean("SHOW_POPUP_MENU", false)
                && prefs.getBoolean("SHOW_USER_INFO", false) && !prefs.getBoolean("SHOW_GDPR", true));
        assertEquals("ThemesUploaderBot", prefs.getString("UPLOADER_BOT", null));
        assertTrue(prefs.getLong("lastConfig", 0) > 0);
        assertEquals(9, App.TEMP_VERSION);
        assertEquals(24, App.Refresh);
        assertEquals("ThemesUploaderBot", App.UPLOADER_BOT);
        assertTrue(App.SHOW_POPUP_MENU && App.SHOW_USER_INFO && App.LOAD_I);

        // After the database changes, a lastConfig 23 hours old is inside R = 24 and keeps the
        // stored value, while 25 hours rereads it.
        useDatabase(database().replace("ThemesUploaderBot", "NewUploaderBot"));
        prefs.edit().putLong("lastConfig", System.currentTimeMillis() - 23 * HOUR).commit();
        startSplashToMain();
        assertEquals("23 hours on", "ThemesUploaderBot", prefs.getString("UPLOADER_BOT", null));
        prefs.edit().putLong("lastConfig", System.currentTimeMillis() - 25 * HOUR).commit();
        startSplashToMain();
        assertEquals("25 hours on", "NewUploaderBot", prefs.getString("UPLOADER_BOT", null));
    }

    @Test
    public void remoteConfigForThisVersionComesFromDefaultAndNoConfigGoesStraightOn() throws Exception {
        // With the database's TEMP_VERSION at 10, the values stored below come from its default
        // entry.
        useDatabase(database().replace("\"TEMP_VERSION\": 9", "\"TEMP_VERSION\": 10"));
        startSplashToMain();
        SharedPreferences prefs = prefs();
        assertEquals(8, prefs.getInt("TEMP_VERSION", -1));
        assertEquals(48, prefs.getInt("R", -1));
        assertEquals(6, prefs.getInt("RI", -1));
        assertFalse(prefs.getBoolean("SHOW_POPUP_MENU", true));
        assertEquals("DefaultUploaderBot", prefs.getString("UPLOADER_BOT", null));
        assertEquals("DefaultUploaderBot", App.UPLOADER_BOT);

        prefs.edit().clear().commit();
        // A database with an empty data object stores no config keys, yet lastIn shows that the
        // splash still went on to the interstitial.
        useDatabase("{\"data\": {}}");
        startSplashToMain();
        assertFalse(prefs.contains("lastConfig") || prefs.contains("UPLOADER_BOT") || prefs.contains("R"));
        assertTrue("the splash still asked for its interstitial", prefs.contains("lastIn"));
    }

    @Test
    public void interstitialIsAskedForOnlyWhenDueAndMainOpensWithoutFill() {
        MainActivity main = startApp();
        assertEquals(1, events("SplashOnAdFailedToLoad"));
        assertTrue(titles(main).contains("carol.Candy"));
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getLong("lastIn", 0) > 0);

        // Each start below shows whether a new request is made: one hour is inside RI = 2, three
        // hours is past it, and LOAD_I false blocks it even with lastIn at 0.
        prefs.edit().putLong("lastIn", System.currentTimeMillis() - HOUR).commit();
        startSplashToMain();
        assertEquals("lastIn 1 hour ago, within RI = 2 hours", 1, events("SplashOnAdFailedToLoad"));
        prefs.edit().putLong("lastIn", System.currentTimeMillis() - 3 * HOUR).commit();
        startSplashToMain();
        assertEquals("lastIn 3 hours ago", 2, events("SplashOnAdFailedToLoad"));
        prefs.edit().putLong("lastIn", 0).putBoolean("LOAD_I", false).commit();
        startSplashToMain();
        assertEquals("LOAD_I false", 2, events("SplashOnAdFailedToLoad"));
    }

    @Test
    public void filledInterstitialShowsBeforeMainOpens() {
        InterstitialAd.fillNextLoad();
        startSplashToMain();
        List<String> order = events();
        // Looks up the first index of each event; the assertion needs the show, then the
        // dismissal, then loadMain.
        int shown = order.indexOf("onAdShowed"), dismissed = order.indexOf("OnAdDismissed"), main = order.indexOf("loadMain");
        assertTrue(order.toString(), shown >= 0 && shown < dismissed && dismissed < main);
        assertTrue(eventText("loadMain").contains("adShown= true"));
        waitFor(() -> Globals.THEMES != null);
    }

    @Test
    public void aChangedListOnTheServerReplacesTheCachedOne() throws Exception {
        startApp();
        // A temporary server tree, server/plus/telegram, holding its own Themes-D.xml.
        Path list = tmp.newFolder("server", "plus", "telegram").toPath().resolve("Themes-D.xml");
        String xml = Files.readString(new File("stubs/data/server/plus/telegram/Themes-D.xml").toPath());
        // Cuts the stub list just before carol.Candy's entry and closes the root element, leaving
        // four themes.
        Files.writeString(list, xml.substring(0, xml.indexOf("    <theme>\n        <title>carol.Candy")) + "</themes>\n");
        // Three parents up from the file is the server folder.
        ThemesServer.root(list.getParent().getParent().getParent().toFile());
        // Clears the cached lists, so the splash loads them again and sees the shorter list.
        Globals.THEMES = Globals.TELEGRAM_THEMES = null;
        startSplashToMain();
        assertEquals(4, Globals.THEMES.size());
    }

    @Test
    public void themesServerDownFallsBackToStorageBackup() {
        ThemesServer.stop();
        MainActivity main = startApp();
        // With the server stopped, the list comes from the storage backup, which holds six themes
        // with dave.Storm first.
        waitFor(() -> titles(main).size() == 6);
        assertEquals("dave.Storm", titles(main).get(0));
        assertTrue(eventText("asyncIncomplete").contains("ConnectException"));
    }

    @Test
    public void malformedThemesDListFallsBackToTheServersThemesXml() throws Exception {
        File root = tmp.newFolder("server");
        Path from = new File("stubs/data/server").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Copies the stub server tree, writing an unclosed title element in place of each
            // Themes-D.xml.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else if (p.endsWith("Themes-D.xml")) Files.writeString(to, "<themes><theme><title>x</themes>");
                else Files.copy(p, to);
            }
        }
        ThemesServer.root(root);
        MainActivity main = startApp();
        assertEquals(5, titles(main).size());
        // Both Themes-D.xml copies fail to parse, so the splash asks the backup, the main list and
        // the backup again, then Themes.xml, which is intact and gives five themes.
        assertEquals(Arrays.asList("GET /plus/telegram/backups/Themes-D.xml", "GET /plus/telegram/Themes-D.xml",
                "GET /plus/telegram/backups/Themes-D.xml", "GET /plus/telegram/Themes.xml"), lists());
        assertTrue(eventText("asyncIncomplete").contains("expected: /title"));
    }

    @Test
    public void serverWithoutListsStopsAfterAFewRequests() throws Exception {
        ThemesServer.root(tmp.newFolder("server"));
        // No activity is returned here, because with no lists the splash never opens the main
        // screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // each missing list counts: the fourth request, for Themes.xml, ends on STOP
        waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("result=STOP")));
        // Five more seconds of looper time show that no further requests follow the STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("GET /plus/telegram/backups/Themes-D.xml", "GET /plus/telegram/Themes-D.xml",
                "GET /plus/telegram/backups/Themes-D.xml", "GET /plus/telegram/Themes.xml"), lists());
        // Eight raw requests for four entries: lists counts each back-to-back pair of requests for
        // the same list once.
        assertEquals(8, ThemesServer.requests().size());
    }

    @Test
    public void bothDownShowsTheErrorAfterTheInterstitial() throws Exception {
        bothDown();
        // The ad fills while the splash is not yet in the foreground, so it is kept for later.
        prefs().edit().putLong("lastConfig", System.currentTimeMillis()).putBoolean("SHOW_AD_ONLY_FOREGROUND", true).commit();
        InterstitialAd.fillNextLoad();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        while (events("showInterstitialAd") == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(eventText("showInterstitialAd").contains("appInForeground=false"));
        assertEquals(0, events("onAdShowed"));
        // Bringing the splash to the foreground shows the kept ad, and its dismissal has to come
        // before serverError.
        SplashActivity splash = controller.start().postCreate(null).resume().visible().get();

        waitFor(() -> snackbar(splash) != null);
        List<String> order = events();
        int dismissed = order.indexOf("OnAdDismissed");
        assertTrue(order.toString(), dismissed >= 0 && dismissed < order.indexOf("serverError"));
        assertEquals("Error loading data\nPlease try again later", snackbar(splash));
        // Two seconds after the error the splash finishes without starting another activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void bothDownWithoutAnAdShowsTheErrorAndCloses() throws Exception {
        bothDown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> snackbar(splash) != null);
        assertEquals(1, events("SplashOnAdFailedToLoad"));
        assertEquals("Error loading data\nPlease try again later", snackbar(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void unknownHostFallbackAsksTheStubServer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        openMain(splash);
        ThemesServer.clearRecords();
        Globals.THEMES = null;
        // Reports the Themes-D.xml failure directly with an unknown-host message, so the fallback
        // runs without a real DNS failure.
        splash.asyncIncomplete("java.net.UnknownHostException: Unable to resolve host \"themes-server.example\"",
                Constants.PATHS.TELEGRAM_PATH_THEMES_D);
        waitFor(() -> Globals.THEMES != null);
        assertEquals(Arrays.asList("GET /plus/telegram/backups/Themes-D.xml"), lists());
        // The fallback address is BASE joined with the backup path, and that is where the stub
        // server was asked.
        assertEquals(Constants.PATHS.BASE + "plus/telegram/backups/Themes-D.xml", Globals.FULL_SERVER_URL);
        assertEquals(5, Globals.THEMES.size());
    }

    /**
     * The theme lists the server was asked for, in order. A list not yet cached is asked twice in
     * a row (status, then body): each such pair counts once.
     */
    private static List<String> lists() {
        List<String> lists = new ArrayList<>();
        for (String r : ThemesServer.requests()) {
            // Keeps .xml requests and drops one equal to the previous kept entry: A, A, B, A
            // becomes A, B, A.
            if (r.endsWith(".xml") && (lists.isEmpty() || !r.equals(lists.get(lists.size() - 1)))) lists.add(r);
        }
        return lists;
    }

    private void bothDown() throws IOException {
        ThemesServer.stop();
        // An empty storage folder, so the storage backup has nothing to give.
        System.setProperty("firebase.storage.dir", tmp.newFolder("storage").getPath());
    }

    private void useDatabase(String json) throws IOException {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), json);
        System.setProperty("firebase.database.file", file.getPath());
    }

    private static String database() throws IOException {
        // Reads the stub database from the path saved at class load, so the tests can edit its
        // text before useDatabase.
        return new String(Files.readAllBytes(new File(DATABASE).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the splash as the launcher does and waits until it opens the main screen.
     */
    private static void startSplashToMain() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array, so the lambda can hand out the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /**
     * The names of the analytics events logged so far, in order.
     */
    private static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The event name is the text before the first space; a message without a space would
            // throw.
            names.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        return names;
    }

    private static int events(String name) {
        return (int) events().stream().filter(name::equals).count();
    }

    private static String eventText(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(name + " ")) return item.msg;
        }
        // An empty string when the event is absent, so a contains check on it fails.
        return "";
    }

    private static String snackbar(SplashActivity splash) {
        TextView text = splash.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null while no snackbar is on screen, which the waits poll for.
        return text == null ? null : text.getText().toString();
    }
}
