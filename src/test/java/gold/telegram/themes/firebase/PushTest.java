/*
 * Drives the app's Firebase messaging service directly and checks what each push or token change
 * leaves behind. Each test builds a RemoteMessage, or calls onNewToken, on a service set up by
 * Robolectric, then inspects the results through shadows and the shared test base: posted
 * notifications, shared preferences, the in-memory theme list and its cached file, started
 * activities, the stub server and Firestore. push turns alternating key/value arguments into
 * message data, and text reads one extra from a posted notification. cacheThemes seeds the state
 * that a new-themes push is expected to clear. Tests that start the app first see a push restart
 * it through the splash screen instead of posting a notification.
 */
package gold.telegram.themes.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import gold.telegram.themes.App;
import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.Globals;
import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.activities.SplashActivity;
import gold.telegram.themes.objects.Theme;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ThemesServer;

/**
 * Pushes and token refreshes delivered to the app's push entry as the push service would.
 */
public class PushTest extends AppTestCase {

    /**
     * A fresh root for each test, used when the stub server must serve edited theme files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so these fields bind to that test's Robolectric
     * application and its preferences and notification shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Arguments must come as key, value pairs, because the loop reads data[i + 1]; an odd count
     * throws ArrayIndexOutOfBoundsException. Each call sets up a new service instance, so any
     * state between pushes lives in preferences, globals or files, not in the service object.
     */
    private static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /**
     * Returns null when no notification with that id was posted. Otherwise String.valueOf turns a
     * missing extra into the string "null", so a caller can tell "no notification" from "no such
     * extra".
     */
    private String text(int id, String extra) {
        Notification n = shadowOf(manager).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(extra));
    }

    /** The themes of an earlier start, kept in memory and in the app's files. */
    private File cacheThemes() throws Exception {
        // A one-element list, so the later assertNull shows the push dropped the list rather than
        // emptying it.
        Globals.TELEGRAM_THEMES = new ArrayList<>(Arrays.asList(new Theme("alice.Ocean", "1760000000", "1.2", "1", "9", "950", "3", "3.8:20")));
        // The load time is set to now so the cache looks fresh; the new-themes test then expects
        // the push to reset it to 0.
        Globals.getInstance().setLoadTime(System.currentTimeMillis());
        // Only the file's existence is checked later, so its content is a minimal placeholder
        // under the name the app caches.
        File cached = new File(app.getFilesDir(), "Themes-D.xml");
        Files.write(cached.toPath(), "<themes/>".getBytes());
        return cached;
    }

    @Test
    public void newThemesPushClearsTheCacheAndNotifiesWhenTheAppIsNotVisible() throws Exception {
        File cached = cacheThemes();
        // A non-zero sort choice, so the test can see the push reset it to 0.
        prefs.edit().putInt("menuSort", 2).apply();

        // The "t" value lists semicolon-separated entries, N: for new themes and U: for updated
        // ones; in these tests t0 and t1 carry the matching counts of new and updated entries.
        push("t", "N:dave.Dawn;", "t0", "1", "t1", "0");

        assertNull(Globals.TELEGRAM_THEMES);
        assertEquals(0, Globals.getInstance().getLoadTime());
        assertFalse(cached.exists());
        assertEquals("1 new theme: dave.Dawn", text(MyFirebaseMessagingService.notifyTGID, Notification.EXTRA_TEXT));
        // The default of -1 separates a key reset to 0 from a key that was removed.
        assertEquals(0, prefs.getInt("menuSort", -1));
    }

    @Test
    public void severalEntriesGiveTheExpandedListLeavingOutCountsOfZero() {
        // One notification id is reused, so each push replaces the previous notice and the reads
        // below see only the latest.
        int id = MyFirebaseMessagingService.notifyTGID;
        // With t1 = 0 only the new-theme part appears: the short text gives the count, and the big
        // text adds one name per line under a header.
        push("t", "N:dave.Dawn;N:erin.Mist", "t0", "2", "t1", "0");
        assertEquals("2 new themes", text(id, Notification.EXTRA_TEXT));
        assertEquals("2 new themes:\ndave.Dawn\nerin.Mist", text(id, Notification.EXTRA_BIG_TEXT));

        push("t", "U:bob.Night;U:alice.Ocean", "t0", "0", "t1", "2");
        assertEquals("2 updated themes", text(id, Notification.EXTRA_TEXT));
        assertEquals("2 updated themes:\nbob.Night\nalice.Ocean", text(id, Notification.EXTRA_BIG_TEXT));

        // With one of each, the short text joins both parts with a space, and the big text gives
        // each part its own header and names.
        push("t", "N:dave.Dawn;U:bob.Night", "t0", "1", "t1", "1");
        assertEquals("1 new theme 1 updated theme", text(id, Notification.EXTRA_TEXT));
        assertEquals("1 new theme:\ndave.Dawn\n1 updated theme:\nbob.Night", text(id, Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void disabledNotificationsAndARepeatedPushPostNothing() throws Exception {
        // With notifications disabled the push still clears the cache and the theme list; only the
        // notice is suppressed.
        prefs.edit().putBoolean("disableTgNotify", true).apply();
        File cached = cacheThemes();
        push("t", "N:dave.Dawn;", "t0", "1", "t1", "0");
        assertFalse(cached.exists());
        assertNull(Globals.TELEGRAM_THEMES);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Notices are enabled again and the cache is re-seeded, then the identical payload is sent
        // a second time.
        prefs.edit().putBoolean("disableTgNotify", false).apply();
        cached = cacheThemes();
        push("t", "N:dave.Dawn;", "t0", "1", "t1", "0");
        // The repeated payload leaves the cache and the list in place and posts nothing, so the
        // service treats it as already handled.
        assertTrue(cached.exists());
        assertNotNull(Globals.TELEGRAM_THEMES);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWhileVisibleReloadsTheServersThemesThroughSplash() throws Exception {
        // startApp leaves the main activity visible, which sends the push down the reload path
        // instead of the notification path.
        MainActivity main = startApp();
        File telegram = new File(tmp.getRoot(), "plus/telegram");
        // Copies the stub server's themes file and adds one theme at the top of the list, so the
        // reload can be recognised by its first title.
        String xml = new String(Files.readAllBytes(new File("stubs/data/server/plus/telegram/Themes-D.xml").toPath()))
                .replace("<themes>", "<themes>\n<theme><title>dave.Dawn</title><date>1797000000N</date><version>1.0</version>"
                        + "<wp>0</wp><cat>9</cat><total>0</total><today>0</today><rate>0:0</rate></theme>");
        new File(telegram, "backups").mkdirs();
        Files.write(new File(telegram, "Themes-D.xml").toPath(), xml.getBytes());
        // The backups copy gets the same edited content as the main file.
        Files.write(new File(telegram, "backups/Themes-D.xml").toPath(), xml.getBytes());
        // Points the stub server at the temporary folder, so the edited files are what it serves.
        ThemesServer.root(tmp.getRoot());

        push("t", "N:dave.Dawn;", "t0", "1", "t1", "0");

        // A one-element array lets the lambda store the started intent, since a lambda can capture
        // only effectively final locals.
        Intent[] splash = new Intent[1];
        waitFor(() -> (splash[0] = nextStarted()) != null);
        assertEquals(SplashActivity.class.getName(), splash[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The splash activity is built from the intent the push started, and openMain carries it
        // on to a new main activity.
        MainActivity reloaded = openMain(Robolectric.buildActivity(SplashActivity.class, splash[0]).setup().get());
        waitFor(() -> titles(reloaded).get(0).equals("dave.Dawn"));
        // The count is the stub file's themes plus the one added above.
        assertEquals(6, titles(reloaded).size());
    }

    @Test
    public void updatePushPostsTheUpdateNotice() {
        // With msg and url present, notification id 1 shows msg as its text, and its content
        // intent opens url.
        push("UPDATE", "11", "msg", "Version 11 is here", "url", "https://example.org/gold.apk");
        assertEquals("Version 11 is here", text(1, Notification.EXTRA_TEXT));
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("https://example.org/gold.apk", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Posting the notice also created the channel it names.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));

        // Clears notification id 1 so the next read sees only the second notice.
        manager.cancelAll();
        // Without msg and url the notice falls back to the default text and to the store page of
        // this app's package.
        push("UPDATE", "11");
        assertEquals("A new version of the app is available. Tap to update.", text(1, Notification.EXTRA_TEXT));
        assertEquals("https://play.google.com/store/apps/details?id=gold.telegram.themes",
                shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void updateNoticesOnlyForVersionsAboveTheInstalledOnes() {
        // Version 10 posts nothing in either form, whether as the UPDATE key or as t=UPDATE with
        // n, while 11 does. So 10 is not above the installed version under test.
        push("UPDATE", "10");
        push("t", "UPDATE", "n", "10");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        push("t", "UPDATE", "n", "11");
        assertEquals("A new version of the app is available. Tap to update.", text(1, Notification.EXTRA_TEXT));

        // Installs the client package with versionCode 500, so PLUSUPDATE compares against it: 500
        // posts nothing on id 2, while 501 posts the client's notice.
        PackageInfo client = new PackageInfo();
        client.packageName = "org.telegram.gold";
        client.versionCode = 500;
        shadowOf(app.getPackageManager()).installPackage(client);
        push("PLUSUPDATE", "500");
        assertNull(text(2, Notification.EXTRA_TEXT));
        push("PLUSUPDATE", "501");
        Notification n = shadowOf(manager).getNotification(2);
        assertEquals("A new version of Telegram Gold is available. Tap to update.", text(2, Notification.EXTRA_TEXT));
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.gold",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void loadPushMakesTheNextStartReadTheConfigAgain() {
        // Starting the app records both config timestamps, which the next assertion checks before
        // the push.
        MainActivity main = startApp();
        assertTrue(prefs.getLong("lastConfig", 0) > 0 && prefs.getLong("lastIn", 0) > 0);
        // Cleared so that finding it set again later proves the config was read again after the
        // push.
        App.UPLOADER_BOT = null;

        // The LOAD push resets both timestamps to 0 and restarts the visible app through the
        // splash screen.
        push("LOAD", "1");

        assertEquals(0, prefs.getLong("lastConfig", -1));
        assertEquals(0, prefs.getLong("lastIn", -1));
        Intent[] splash = new Intent[1];
        waitFor(() -> (splash[0] = nextStarted()) != null);
        assertEquals(SplashActivity.class.getName(), splash[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        openMain(Robolectric.buildActivity(SplashActivity.class, splash[0]).setup().get());
        assertEquals("ThemesUploaderBot", App.UPLOADER_BOT);
        assertTrue(prefs.getLong("lastConfig", 0) > 0);
    }

    @Test
    public void newTokenIsSentWrittenToUsersAndSubscribedToTopics() {
        // The flag is set first so the wait below can see the new token handling turn it to false.
        prefs.edit().putBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, true).apply();

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");

        waitFor(() -> !prefs.getBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, true));
        assertEquals("token-1", firestore("users", "device-1").get("token"));
        // The token is subscribed to each of the four topics, and that is recorded in
        // token_subscribed.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("themes", "update", "load", "test")));
        assertTrue(prefs.getBoolean("token_subscribed", false));
    }

    @Test
    public void tokenEqualToTheStoredOneDoesNothing() {
        // A separate device id, so any write would show up under its own users document.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        prefs.edit().putString(MyFirebaseMessagingService.TOKEN, "token-2")
                .putBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, true).apply();

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");

        // Runs five seconds of queued main-looper work, so the assertions below are not just
        // racing ahead of an asynchronous send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(firestore("users", "device-2"));
        assertFalse(prefs.getBoolean("token_subscribed", false));
        // A token equal to the stored one leaves the sent flag as it was, writes no document and
        // subscribes to nothing.
        assertTrue(prefs.getBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, false));
    }
}
