/*
 * Exercises the per-theme actions of the main list: rating, the info dialog, copying and sharing
 * links or files, contacting the themer and reporting. Each test clicks row views of a started app
 * and reads the dialogs, popups, toasts, snackbars and started intents that follow. Side effects
 * are checked in three places: posts recorded by the stub server, analytics events read back from
 * the FirebaseAnalytics log tag, and Firestore documents. Tests that turn SHOW_POPUP_MENU off
 * reach the same actions through a list dialog, and simpleView switches to the simple list's
 * icons. The private helpers read dialog items, dispatch a tap, unwrap chooser intents and filter
 * the logs and the server posts.
 */
package gold.telegram.themes.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import gold.telegram.themes.AppTestCase;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ThemesServer;

public class ThemeActionsTest extends AppTestCase {

    /**
     * A root for the themer files that the contact test serves through the stub server.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rate() {
        MainActivity main = startApp();
        // The rating bar is opened with a dispatched down/up tap rather than performClick, because
        // it reacts to touch events.
        touch(row(main, "alice.Ocean").findViewById(R.id.ratingBar));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title shows only the part of the theme title after the dot, and the count
        // line shows the average over the vote count.
        assertEquals("Ocean", text(dialog, R.id.rating_dialog_title));
        assertEquals("3.8\n(20)", text(dialog, R.id.rating_dialog_count));
        ((RatingBar) dialog.findViewById(R.id.rating_dialog_bar)).setRating(4);
        dialog.findViewById(R.id.rating_dialog_button).performClick();

        // The chosen rating is kept locally under the theme title plus ".rate".
        assertEquals(4, prefs().getInt("alice.Ocean.rate", 0));
        waitFor(() -> snack(main, "Ocean: 4") != null);
        waitFor(() -> ratings().size() == 1);
        ThemesServer.Post post = ratings().get(0);
        assertEquals("/plus/telegram/", post.path());
        // The referer joins the theme title and the device id with a colon.
        assertEquals("alice.Ocean:device-1", post.referer());
        assertEquals("{\"T\":\"alice.Ocean.rate\",\"ID\":\"device-1\",\"R\":\"4\"}", post.fields().get("json"));
        assertEquals(1, events("Rate ").size());
        assertTrue(events("Rate ").get(0).contains("rate=4.0"));
        assertEquals(4, firestore("themes", "alice.Ocean", "rating", "device-1").get("rate"));

        // the same whole value again, from the overflow's list dialog: nothing is sent
        prefs().edit().putBoolean("SHOW_POPUP_MENU", false).commit();
        // The rating dialog is reopened through the list dialog, because SHOW_POPUP_MENU is now
        // off.
        row(main, "alice.Ocean").findViewById(R.id.item_overflow).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        list.clickOnItem(items(list).indexOf("Rate"));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("3.8\n(20)", text(dialog, R.id.rating_dialog_count));
        // The dialog opens with the stored whole rating preselected.
        assertEquals(4f, ((RatingBar) dialog.findViewById(R.id.rating_dialog_bar)).getRating(), 0f);
        dialog.findViewById(R.id.rating_dialog_button).performClick();
        // Sending the same rating again logs no new event, so nothing was sent.
        assertEquals(1, events("Rate ").size());

        // the simple list's rate icon
        simpleView(main);
        // The simple list's own rate icon opens the same dialog through performClick.
        row(main, "alice.Ocean").findViewById(R.id.ivRate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ocean", text(dialog, R.id.rating_dialog_title));
        ((RatingBar) dialog.findViewById(R.id.rating_dialog_bar)).setRating(2);
        dialog.findViewById(R.id.rating_dialog_button).performClick();
        // A different value is posted again and replaces the device's Firestore rating.
        waitFor(() -> ratings().size() == 2);
        assertTrue(ratings().get(1).fields().get("json").endsWith("\"R\":\"2\"}"));
        assertEquals(2, firestore("themes", "alice.Ocean", "rating", "device-1").get("rate"));
    }

    @Test
    public void info() {
        MainActivity main = startApp();
        row(main, "carol.Candy").findViewById(R.id.date).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected date uses the same pattern and the default time zone, so the check holds in
        // any zone the test runs in.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1796000000000L));
        String message = text(info, android.R.id.message);
        assertTrue(message, message.startsWith("NEW\n" + date + "\n\nWallpaper: Yes\n"));
        assertTrue(message, message.contains("\nRating: 4.6 (3 votes)\nDownloads: 60\nDownloads today: 1\n"));
        assertTrue(message, message.endsWith("\nCategories: Kids, Love, Abstract"));

        // The negative button leads on to the download dialog, which shows the full theme title.
        click(info, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("carol.Candy", text(download, android.R.id.message));
        download.dismiss();

        row(main, "carol.Candy").findViewById(R.id.date).performClick();
        // The neutral button opens the rating dialog for the same theme, with its title and vote
        // count.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Candy", text(ShadowDialog.getLatestDialog(), R.id.rating_dialog_title));
        assertEquals("4.6\n(3)", text(ShadowDialog.getLatestDialog(), R.id.rating_dialog_count));
    }

    @Test
    public void copyLink() {
        MainActivity main = startApp();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        row(main, "alice.Ocean").findViewById(R.id.item_overflow).performClick();
        clickPopupItem("Copy link");
        // The copied link ends with the full theme title, and a snackbar confirms the copy.
        assertEquals("https://themes-site.example/attheme/alice.Ocean", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertNotNull(snack(main, "Link to alice.Ocean copied"));

        prefs().edit().putBoolean("SHOW_POPUP_MENU", false).commit();
        row(main, "bob.Night").findViewById(R.id.item_overflow).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list dialog offers four actions, and their order fixes the indexes used here and in
        // the contact test (1 copies, 2 contacts).
        assertEquals(List.of("Rate", "Copy link", "Contact themer", "Report"), items(list));
        list.clickOnItem(1);
        assertEquals("https://themes-site.example/attheme/bob.Night", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void contact() throws Exception {
        MainActivity main = startApp();
        row(main, "alice.Ocean").findViewById(R.id.item_overflow).performClick();
        clickPopupItem("Contact themer");
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The themer's file on the stub server yields a profile link, opened with ACTION_VIEW.
        assertEquals("https://t.me/alice_tg", view[0].getDataString());

        // carol has no file on the server
        prefs().edit().putBoolean("SHOW_POPUP_MENU", false).commit();
        row(main, "carol.Candy").findViewById(R.id.item_overflow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // With no themer file on the server, the failed fetch ends in the generic error toast.
        waitFor(() -> "Unknown error".equals(ShadowToast.getTextOfLatestToast()));

        // a file with a name but no user line
        File themers = new File(tmp.getRoot(), "plus/telegram/uploads/themers");
        themers.mkdirs();
        // A themer file with a name line but no user line gives the no-contact toast, and no
        // activity is started.
        Files.writeString(new File(themers, "carol.txt").toPath(), "Carol\n");
        ThemesServer.root(tmp.getRoot());
        row(main, "carol.Candy").findViewById(R.id.item_overflow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "No contact details for this themer.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    @Test
    public void report() {
        MainActivity main = startApp();
        row(main, "alice.Ocean").findViewById(R.id.item_overflow).performClick();
        clickPopupItem("Report");
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        View ok = report.getButton(DialogInterface.BUTTON_POSITIVE);
        RadioGroup reasons = report.findViewById(R.id.radio_group);
        EditText details = report.findViewById(R.id.editTextDialogUserInput);
        // Seven reasons are offered, and OK stays disabled until one is chosen.
        assertEquals(7, reasons.getChildCount());
        assertFalse(ok.isEnabled());

        ((RadioButton) reasons.getChildAt(0)).setChecked(true);
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, details.getVisibility());
        ((RadioButton) reasons.getChildAt(6)).setChecked(true);
        assertFalse(ok.isEnabled());
        assertEquals("More details", details.getHint().toString());
        ((RadioButton) reasons.getChildAt(4)).setChecked(true);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Name of the other theme", details.getHint().toString());
        details.setText("abcd");
        assertFalse(ok.isEnabled());
        details.setText("Ocean");
        assertTrue(ok.isEnabled());

        // The submission ends in an error toast, yet the analytics event carries the reason index,
        // the text and the title.
        click(report, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unexpected Error occcured!"));
        String event = events("Report ").get(0);
        assertTrue(event, event.contains("reportId=4") && event.contains("msg=Ocean") && event.contains("title=alice.Ocean"));
        // No post to the stub server carries reportId.
        assertTrue(ThemesServer.posts().stream().noneMatch(post -> post.fields().containsKey("reportId")));
    }

    @Test
    public void share() throws Exception {
        MainActivity main = startApp();
        simpleView(main);
        row(main, "alice.Ocean").findViewById(R.id.ivShare).performClick();
        clickPopupItem("Share link");
        // The chooser wraps the send intent, which inner unwraps to reach its extras.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://themes.example/attheme/alice.Ocean", inner(chooser).getStringExtra(Intent.EXTRA_TEXT));

        // a downloaded theme is shared as a file named after the theme only
        File themes = new File(Utility.getDownloadPath(main));
        // A downloaded file named after the full title is renamed to the part after the first dot
        // when shared, and only the renamed file remains.
        Files.writeString(new File(themes, "alice.Ocean.attheme").toPath(), "theme");
        row(main, "alice.Ocean").findViewById(R.id.ivShare).performClick();
        clickPopupItem("Share file");
        chooser = nextStarted();
        assertEquals("content://gold.telegram.themes.provider/themes_app/Ocean.attheme",
                inner(chooser).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(themes, "Ocean.attheme").exists());
        assertFalse(new File(themes, "alice.Ocean.attheme").exists());
        // a name with more dots keeps them, and a file for the client goes to the chooser when
        // the client is not installed
        Files.writeString(new File(themes, "dave.Dawn v1.2.attheme").toPath(), "theme");
        Utility.shareFile(main, "dave.Dawn v1.2", false);
        chooser = nextStarted();
        assertEquals(Intent.ACTION_SEND, inner(chooser).getAction());
        assertEquals("content://gold.telegram.themes.provider/themes_app/Dawn%20v1.2.attheme",
                inner(chooser).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // With USE_ONLY_THEME_NAME off, the file is shared under its full title and is not
        // renamed.
        prefs().edit().putBoolean("USE_ONLY_THEME_NAME", false).commit();
        Files.writeString(new File(themes, "bob.Night.attheme").toPath(), "theme");
        row(main, "bob.Night").findViewById(R.id.ivShare).performClick();
        clickPopupItem("Share file");
        assertEquals("content://gold.telegram.themes.provider/themes_app/bob.Night.attheme",
                inner(nextStarted()).getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // not downloaded: the downloader takes it (and its signature check refuses)
        row(main, "carol.Candy").findViewById(R.id.ivShare).performClick();
        clickPopupItem("Share file");
        assertTrue(ShadowToast.showedToast("FATAL ERROR\nBad response from the server."));
        assertTrue(events("DownloaderLaunch ").get(0).contains("carol.Candy.attheme"));
        assertNull(nextStarted());
    }

    /**
     * Converts the items to Strings so that List equality and indexOf match plain string literals.
     */
    private static List<String> items(ShadowAlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) items.add(item.toString());
        return items;
    }

    /**
     * A tap on the view: down, then up.
     */
    private static void touch(View view) {
        // Both events share one timestamp and the point (1, 1), which lies inside any laid-out
        // view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * A chooser carries its target intent in EXTRA_INTENT.
     */
    private static Intent inner(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The analytics events logged whose text starts with prefix (name and a space).
     */
    private static List<String> events(String prefix) {
        List<String> events = new ArrayList<>();
        // Analytics events are read from the log lines written under the FirebaseAnalytics tag, in
        // logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(prefix)) events.add(item.msg);
        }
        return events;
    }

    /**
     * The rating posts of alice.Ocean the stub server has had.
     */
    private static List<ThemesServer.Post> ratings() {
        // Keeps posts whose json field names the rating key; String.valueOf turns a missing field
        // into "null", which never matches.
        List<ThemesServer.Post> posts = new ArrayList<>();
        for (ThemesServer.Post post : ThemesServer.posts()) {
            if (String.valueOf(post.fields().get("json")).contains("\"T\":\"alice.Ocean.rate\"")) posts.add(post);
        }
        return posts;
    }
}
